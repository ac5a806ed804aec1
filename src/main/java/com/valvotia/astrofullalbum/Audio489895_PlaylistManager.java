package com.valvotia.astrofullalbum;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the current playlist.
 * <p>Loading, expanding and saving run on the service's worker thread. The results are
 * reported through local broadcasts, so register a broadcast receiver to catch them.
 */
public class Audio489895_PlaylistManager extends android.app.IntentService 
{

    /**
     * Gets the action prefix for an intent for this class.
     */
    public static String getActionPrefix()
    {
        // Every action and broadcast name below is built from this prefix, so changing it renames
        // all of them, and receivers filtering on the old strings stop matching.
        return "com.valvotia.astrofullalbum.Audio489895.PlaylistManager.";
    }

    /**
     * Action for an intent that will load a playlist.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Action for an intent that will expand the current playlist with items from
     * string array resources.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Action for an intent that will save the current playlist.
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Action for an intent that will cancel any active load or expand and stop the service.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Broadcast action indicating that the most recent playlist load succeeded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action indicating that the most recent playlist load failed.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action indicating that the most recent playlist save succeeded.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action indicating that the most recent playlist expansion succeeded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action indicating that the most recent playlist action failed.
     */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * The name of the file to load or save.
     */
    private static final String EXTRA_FILENAME = "com.valvotia.astrofullalbum.PlaylistManager.extra.FILENAME";

    /**
     * The playlist id.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.valvotia.astrofullalbum.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The resource id for the string array of audio files.
     */
    private static final String EXTRA_FILES_RES_ID = "com.valvotia.astrofullalbum.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The resource id for the string array of audio file descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valvotia.astrofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The resource id for the string array of audio titles.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.valvotia.astrofullalbum.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The resource id for the string array of track type codes.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valvotia.astrofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * When expanding a playlist, you can optionally save the results. The results will be
     * saved to EXTRA_FILENAME.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valvotia.astrofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The max age of the playlist in milliseconds to be considered fresh. If the
     * playlist is older than this, it is not loaded. A value of zero or less
     * disables the check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valvotia.astrofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The playlist status.
     */
    private static final String EXTRA_STATUS = "com.valvotia.astrofullalbum.PlaylistManager.extra.STATUS";

    /**
     *  The playlist loader (or saver). We need a reference to it so that we can cancel it
     *  if need be.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The expander.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Keep track of whether or not the user cancelled the operation. In
     * some actions, it may be difficult to detect a cancel. This allows us
     * to force it.
     */
    private volatile boolean cancelled;

    /**
     * Local broadcast manager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The current status of this service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an intent for loading a playlist.
     */
    static Intent buildLoadIntent( Context  context, String filename )
    {

        // The explicit class routes the intent to this service, and the action picks the branch in
        // onHandleIntent.
        Intent intent = new Intent( ACTION_LOAD, null,context, Audio489895_PlaylistManager.class );

        intent.putExtra( EXTRA_FILENAME, filename );
        // Zero turns off the age check, so a load built here never ends as STALE. Without this
        // extra, onHandleIntent falls back to 86400000 ms (24 × 60 × 60 × 1000, one day).
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

        return intent;
    }

    /**
     * Creates a new IntentService with a default worker thread name.
     */
    public Audio489895_PlaylistManager() 
    {
        // Intents are handled one at a time on a worker thread with this name, so a load, an
        // expand and a save never overlap.
        super( "Audio489895_PlaylistManager" );
    }

    /**
     * Loads a playlist. If any errors occur, status will be set accordingly and
     * null will be returned. If the playlist is too old, the status will be STALE
     * and null will be returned. If successful, a playlist will be returned and the
     * status will be FRESH.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMilliSecs  )
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if ( loader == null )
            return null;

        PlaylistStatus newStatus  = null;

        try
        {
            // The time is read before the header, so the time spent reading the file does not add
            // to the age.
            long now = System.currentTimeMillis();
            loader.load( this, filename );
            // A failed header read sets ERROR_LOADING; a cancelled one returns null without
            // touching the status. onHandleIntent checks the cancel flags afterwards.
            if ( loader.hasFailed() )
                setStatus( PlaylistStatus.ERROR_LOADING );
            if ( loader.isCancelled() || loader.hasFailed() )
                return null;

            // Example: saved at 1,000 and now 5,000 gives an age of 4,000 ms. With a max age of
            // 3,000 the playlist is STALE. A negative age (saved time in the future) is also
            // treated as stale.
            long timeSinceCreated = now - loader.timestamp;

            // check the age to see if it is stale
            if ( maxAgeMilliSecs > 0 && (timeSinceCreated  < 0 || timeSinceCreated > maxAgeMilliSecs )   )
            {
                setStatus( PlaylistStatus.STALE );
                return null;
            }

            // load the playlist
            playlist = loader.getPlaylist( this );
            setStatus( PlaylistStatus.FRESH );

            //set the play queue
            AudioService.onPlaylistLoaded( playlist );
        }
        catch ( java.io.FileNotFoundException fnfx )
        {
            // This catch must stay above the IOException catch. FileNotFoundException is a
            // subclass, so the reverse order would not compile.
            newStatus = PlaylistStatus.NOT_FOUND;
        }
        catch ( java.io.IOException iox )
        {
            iox.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        // newStatus is set only by the catches, so FRESH from a successful read is not
        // overwritten.
        if ( newStatus != null )
        {
            setStatus( newStatus );
        }

        // If the load threw, playlist is still null here, so callers see the same null as for
        // a stale playlist and must read the status to tell the cases apart.
        return playlist;
    }

    /**
     * Gets the status of the playlist manager from SharedPreferences.
     */
    static PlaylistStatus readStatus( ContextWrapper context )
    {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        // This file name and the "STATUS" key must match setStatus, or the stored status is never
        // found.
        SharedPreferences prefs = context.getSharedPreferences( "com.valvotia.astrofullalbum.Audio489895.PlaylistManager", Context.MODE_PRIVATE );
        if ( prefs != null &&  prefs.contains( "STATUS" ) )
        {

            // valueOf throws IllegalArgumentException if the stored text is not a current constant
            // name, for example after an enum constant is renamed.
            st = PlaylistStatus.valueOf(  prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );

        }
        return st;
    }

    /**
     * The playlist to use throughout the app.
     */
    private static Playlist currentPlaylist;

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    /**
     * Gets the current playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Saves the current playlist.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        // An empty filename is rejected like a null one. A null filename is left out of the error
        // broadcast.
        if ( playlist == null || filename == null || "".equals( filename ) )
        {
            // if we are here, there is an error, fire off an error intent
            setStatus( PlaylistStatus.ERROR_SAVING 	);
            broadcastError( filename, null );
            return;
        }

        // SAVING must be set before the loader is stored, because onDestroy skips cancelling the
        // loader while the status is SAVING.
        setStatus( PlaylistStatus.SAVING );

        // create a new playlist loader and store it in the instance variable
        loader = new Playlist.PlaylistLoader( playlist );
        if ( loader == null )
            return ;


        // save the files
        try
        {
            loader.save( this, filename );

            // Playlist saved. Broadcast the good news.
            setStatus( PlaylistStatus.SAVED );

            Intent intent = new Intent();
            intent.setAction( BROADCAST_PLAYLIST_SAVED );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            intent.putExtra( EXTRA_FILENAME, filename );
            broadcastManager.sendBroadcast( intent );

            // Returning here keeps the success path away from the ERROR_SAVING code below.
            return;
        }
        catch ( IOException iox )
        {
            // Only IOException is caught. The code falls through to the error status and
            // broadcast.
            iox.printStackTrace();
        }

        // if we are here, there is an error, fire off an error intent
        setStatus( PlaylistStatus.ERROR_SAVING 	);

        broadcastError( filename, null );
    }

    /**
     * Sets the status of the playlist manager and writes to SharedPreferences.
     */
    private void setStatus( PlaylistStatus newStatus )
    {
        // The field is set before the preferences are written. broadcastError and the NOT_LOADED
        // broadcast read the field, so callers must call this first.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences( "com.valvotia.astrofullalbum.Audio489895.PlaylistManager", Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "STATUS", newStatus.name()  );
                // commit writes before returning, so a readStatus call right after sees the new
                // value. This blocking write runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error.
     */
    private void broadcastError( String filename, String playlistId )
    {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );

        // This carries the status the caller just set, so receivers can tell a cancel from an
        // error.
        intent.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null )
            intent.putExtra( EXTRA_FILENAME, filename );
        if ( playlistId != null )
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );

        broadcastManager.sendBroadcast( intent );
    }

    /**
     * Whether the stored status is EXPANDING.
     */
    static boolean isExpanding( ContextWrapper context )
    {
        return readStatus( context ) == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the stored status is LOADING or EXPANDING.
     */
    static boolean isLoading( ContextWrapper context )
    {
        PlaylistStatus stat = readStatus( context );
        // EXPANDING counts as both loading and saving, since an expand may end with a save.
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the stored status is SAVING or EXPANDING.
     */
    static boolean isSaving( ContextWrapper context )
    {
        PlaylistStatus stat = readStatus( context );
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }

    @Override

    public void onCreate()
    {
        super.onCreate();
        // This is set before any intent is handled, so onHandleIntent can use it without a null
        // check.
        broadcastManager =  android.support.v4.content.LocalBroadcastManager.getInstance( this );
    }

    @Override

    public void onDestroy()
    {

        // A running save is left to finish. Only a pending or running load, and any expander, are
        // cancelled.
        if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isRunning() || loader.isStarted() ) )
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ( expander != null && ( expander.isRunning() || expander.isStarted() ) )
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( intent == null )
            return;

        final String action = intent.getAction();
        if ( ACTION_LOAD.equals( action ) )
        {
            // let anyone reading the stored status know that we are busy
            setStatus( PlaylistStatus.LOADING );

            final String filename = intent.getStringExtra( EXTRA_FILENAME );
            // With no extra, the default max age is 86400000 ms (one day). buildLoadIntent always
            // passes 0.
            final long maxAgeMilliSecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
                    86400000L );

            if ( filename == null || "".equals( filename ) )
            {
                // we can't continue so set the error and send the broadcast
                setStatus( PlaylistStatus.ERROR_LOADING );
                broadcastError( filename, null );
                return;
            }

            // load the playlist
            Playlist playlist = loadPlaylist( filename, maxAgeMilliSecs );
            // A cancel takes precedence over a null result, so a cancelled load reports
            // CANCELLED_LOADING rather than NOT_LOADED.
            if ( cancelled  || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
            {
                setStatus( PlaylistStatus.CANCELLED_LOADING );
                broadcastError( filename, null );
                return;
            }

            // did loadPlaylist() generate an error or was the playlist stale?
            if ( playlist == null )
            {
                // we can't continue so send the broadcast
                Intent i = new Intent();
                i.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                i.addCategory( Intent.CATEGORY_DEFAULT );
                // The status is STALE, NOT_FOUND or ERROR_LOADING, telling the receiver why
                // nothing was loaded.
                i.putExtra( EXTRA_STATUS, status.name()  );
                i.putExtra( EXTRA_FILENAME, filename );
                broadcastManager.sendBroadcast( i );

                return;
            }

            if ( playlist != null  )
            {
                Intent i = new Intent();
                i.setAction( BROADCAST_PLAYLIST_LOADED );
                i.addCategory( Intent.CATEGORY_DEFAULT );
                // The playlist is stored before the broadcast goes out, so receivers calling
                // getCurrentPlaylist see the new one.
                setCurrentPlaylist( playlist );
                i.putExtra( EXTRA_FILENAME, filename );
                i.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                broadcastManager.sendBroadcast( i );
            }
        }
        else if ( ACTION_EXPAND.equals( action ) )
        {
            setStatus( PlaylistStatus.EXPANDING );

            Playlist currentPlaylist = getCurrentPlaylist();
            if ( currentPlaylist == null )
            {
                // there is nothing to expand
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null );
                return;
            }
            // The id is captured here so that every later error broadcast for this expand carries
            // it.
            final String id = currentPlaylist.id;

            // get the relevant params
            final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
            final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
            final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
            final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
            final String filename = intent.getStringExtra( EXTRA_FILENAME );
            // A null filename passes this check. savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false )  &&
                    ! "".equals( filename );

            Playlist playlist = null;

            // don't even bother
            if ( cancelled )
            {
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, id );
                return;
            }
            else
            {
                Resources res = getResources();
                if ( res != null )
                {
                    // build the expanded playlist from the current one
                    expander = new Playlist.PlaylistBuilder( currentPlaylist.id, currentPlaylist.title );

                    if ( expander != null )
                    {

                        String[] files = res.getStringArray( filesResId );
                        String[] titles = res.getStringArray( titlesResId );
                        String[] descriptions = res.getStringArray( descriptionsResId );
                        String[] trackTypes = res.getStringArray( trackTypesResId );


                        // Initialize the playlist builder using the previous playlist.
                        expander.startTime = currentPlaylist.startTime;
                        // Position, index and times are copied so playback resumes where the old
                        // playlist left off.
                        expander.currentPosition = currentPlaylist.currentPosition;
                        expander.currentIndex = currentPlaylist.currentIndex;
                        expander.lastModified = currentPlaylist.lastModified;

                        // expand the playlist with the new items
                        playlist = expander.addTracks( files, titles, descriptions, trackTypes ).build();

                    }
                }
            }
            // did we get cancelled?
            if ( expander != null && expander.isCancelled() )
            {
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, id );
                return;
            }

            // if we've completed, trigger the broadcast receiver
            if (playlist != null)
            {
                setStatus( PlaylistStatus.EXPANDED );
                AudioService.onPlaylistExpanded( playlist );
                if ( playlist != null )
                {
                    Intent i = new Intent();
                    i.setAction( BROADCAST_PLAYLIST_EXPANDED );
                    i.addCategory( Intent.CATEGORY_DEFAULT );
                    setCurrentPlaylist( playlist );
                    i.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                    broadcastManager.sendBroadcast( i );
                }

                // save the results if requested
                if ( saveAfterExpanding )
                {
                    // The save runs after the EXPANDED broadcast, so receivers get EXPANDED first
                    // and then SAVED or ERROR. The status goes from EXPANDED to SAVING and then to
                    // SAVED or ERROR_SAVING.
                    savePlaylist( playlist, filename );

                }
            }
            else
            {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, id );

            }

        }
        else if ( ACTION_SAVE.equals( action ) ) // if we only need to save the playlist (not expand)...
        {
            // With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an error.
            setStatus( PlaylistStatus.SAVING );

            Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra( EXTRA_FILENAME );

            // save the playlist
            savePlaylist( playlist, filename );

        }
        else if ( ACTION_CANCEL.equals( action ) ) // the caller never expects a broadcast
        {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) 
    {
        // check the cancel before giving it to the handler
        if ( intent != null )
        {

            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel reaches a
            // running load or expand without waiting its turn. The volatile fields make the change
            // visible to the worker.
            if ( ACTION_CANCEL.equals( action ) )
            {
                cancelled = true;
                // cancel the loader
                if ( loader != null  )
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                // cancel the expander
                if ( expander != null  )
                    expander.cancel();

                // stop the service
                stopSelf();

            }
        }
        // The cancel intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand( intent, flags, startId ); }
}
