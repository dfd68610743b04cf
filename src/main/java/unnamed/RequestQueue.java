/*
 * Runs one background thread that serves game-network requests in the order they arrive. Each
 * public enqueue method appends one entry to four parallel vectors (type, screen, packed argument
 * string, id) under the object lock, then notifies. run takes the head entry under the same lock,
 * does the network work outside it through RecommendClient, and reports the outcome to that
 * entry's screen. Arguments travel as '|'-joined strings that run splits apart again for each
 * type. Once stopped is set, results still being processed are dropped without any screen
 * callback.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class RequestQueue implements Runnable {

	/**
	 * Negative Integer instances tag each request kind; run compares them with ==, which works
	 * because the vectors hold these same shared instances.
	 */
	private static final Integer TYPE_DOWNLOAD = new Integer(-1);
	
    private static final Integer TYPE_NICKNAME = new Integer(-2);

	private static final Integer TYPE_USER_COMMENT = new Integer(-3);

	private static final Integer TYPE_RATING = new Integer(-4);
	
	private static final Integer TYPE_RECOMMEND = new Integer(-5);

	private static final Integer TYPE_LOGIN = new Integer(-6);
	
	private static final Integer TYPE_SCORE = new Integer(-7);
	
	/**
	 * Index k of each of the four vectors belongs to the same request, so every add and every
	 * remove touches all four together.
	 */
	private Vector types = new Vector();
	
	private Vector screens = new Vector();

	private Vector args = new Vector();

	private Vector ids = new Vector();

    public final synchronized void requestAccount(GameSession tScreen)
    {
        types.addElement(TYPE_NICKNAME);
        screens.addElement(tScreen);
        args.addElement(null);
        ids.addElement(new Integer(++sequence));
        notify();
    }

	public final synchronized void fetchScores(String sessionId, int gameId, int jarType, GameSession screen){
		types.addElement(TYPE_DOWNLOAD);
		screens.addElement(screen);
		if (sessionId == null)
			sessionId = "";
		args.addElement(sessionId + "|" + gameId + "|" + jarType);
        ids.addElement(new Integer(++sequence));
		notify();
	}

	/**
	 * Packs the request as type|key, or type|key|category when a category is given, and returns
	 * the new id, read while still holding the lock.
	 */
	public final synchronized int queueScore(int type, String key, String category, GameSession screen)
	{
		types.addElement(TYPE_SCORE);
		screens.addElement(screen);
		if (key == null)
			key = "";
		String spec = String.valueOf(type) + "|" + key;
		if (category != null)
			spec += "|" + category;

		args.addElement(spec);
		ids.addElement(new Integer(++sequence));
		notify();
		return sequence;
	}
	
	/**
	 * The login argument is packed as queryId alone or as queryId|session.
	 */
	public final synchronized void login(String queryId, String session, GameSession screen) {
		types.addElement(TYPE_LOGIN);
		screens.addElement(screen);
		if( session != null )
			queryId += "|" + session;
		args.addElement(queryId);
		ids.addElement(new Integer(++sequence));
		notify();
	}
	
	public final synchronized void queueRecommend(GameSession screen){
		types.addElement(TYPE_RECOMMEND);
		screens.addElement(screen);
		args.addElement(null);
		ids.addElement(new Integer(++sequence));
		notify();
	}
	

	public final synchronized void sendRating(int id, String query, GameSession screen){
      types.addElement(TYPE_RATING);
      screens.addElement(screen);
      String idString = Integer.toString(id);
      if (query != null)
          idString += "|" + query;
      args.addElement(idString);
      ids.addElement(new Integer(++sequence));
      notify();
	}
	
	 public volatile boolean stopped = false;

	public final void run()
	{
		String arg;
		
		GameSession screen;

		while (!stopped)
		{
			Integer type;

			synchronized (this)
			{
				// The size is checked again after each wake, so a wake with nothing queued goes
				// back to waiting; a stop seen while waiting returns without taking an entry.
				while (types.size() == 0)
				{
					try
					{
						wait();
					} catch (InterruptedException ignored) {
					}
					if (stopped)
						return;
				}

				// The head fields are copied and all four heads removed while locked, so enqueuers
				// cannot shift indexes mid-read, and the slow network call that follows does not
				// hold the lock.
				type = (Integer)types.elementAt(0);
				screen = (GameSession)screens.elementAt(0);
                arg = (String)args.elementAt(0);
                int id = ((Integer)ids.elementAt(0)).intValue();
                types.removeElementAt(0);
                screens.removeElementAt(0);
                args.removeElementAt(0);
                ids.removeElementAt(0);
            }
            if( type == TYPE_NICKNAME ) {
				StringBuffer strResult = new StringBuffer();
				int code = RecommendClient.fetchValue("nickname", strResult);
				if( !stopped ) {
					// Only a positive code counts as success; zero or negative codes go to the
					// failure callback.
					if( code > 0 )
						screen.onNicknameLoaded(strResult.toString());
					else
						screen.onNicknameFailed(code);
				}
			}
            else if ( type == TYPE_RATING )
            {
                refreshNickname(screen);
                
                String queryId = null;
                // Example: "12|q7" gives gameId 12 and queryId "q7"; "12" gives gameId 12 and
                // queryId null.
                int indexTab = arg.indexOf("|");
                int gameId = -1;
                if (indexTab == -1)
                {
                    gameId = Integer.parseInt(arg);
                } else
                {
					gameId = Integer.parseInt(arg.substring(0, indexTab));
					queryId = arg.substring(indexTab + 1);
				}
				
				int code = RecommendClient.rateGame(gameId, queryId);
				if (!stopped)
				{
					if (code > 0){
						screen.goTo(59);
					}
                    else
					{
						screen.goTo(60);
						
					}
				}
			}
            else if (type == TYPE_LOGIN)
            {
                String queryId = null;
				
				int indexTab;
				// Splits at the last '|': "u42|s9" leaves arg "u42" and passes "s9" as the second
				// value; a '|' at index 0 gives 0, so nothing is split.
				if ((indexTab = arg.lastIndexOf('|')) > 0)
				{
					queryId = arg.substring(indexTab + 1);
					arg = arg.substring(0, indexTab);
				}
				
				StringBuffer errType = new StringBuffer();
				
				int code = RecommendClient.login(arg, queryId, errType);
				if (!stopped)
				{
					String errDesc = errType.toString();
					// On failure the code and the returned text are stored on the screen's fields
					// before goTo(55), so that state can read them.
					if (code <= 0)
					{
						screen.messageCode = code;
						screen.message = errDesc.toCharArray();
						screen.goTo(55);
					} else
					{
						screen.onLoggedIn(errDesc);
					}
				}
			}
			else if (type == TYPE_SCORE)
			{
				refreshNickname(screen);
				
				StringBuffer errType = new StringBuffer();
				
				int indexTab = 0;
                int secondTab = -1;
				String category = null;
				indexTab = arg.indexOf("|");
				// The category follows the last '|', so a packed key may hold '|' (the category, the
				// player's name, holds none).
				secondTab = arg.lastIndexOf('|');
				// Example: "3|k|Bob" gives indexTab 1 and secondTab 3, so rally 3, key "k",
				// category "Bob"; for "3|k" both indexes are 1 and category stays null.
				int rally = Integer.parseInt(arg.substring(0, indexTab));
				String key = null;
				if (secondTab > indexTab)
				{
					key = arg.substring(indexTab + 1, secondTab);
					category = arg.substring(secondTab + 1);
				} else
				{
					key = arg.substring(indexTab + 1);
            	}

				int code = RecommendClient.submitScore(rally, key, category, errType);
				if (!stopped)
				{
					// Zero counts as success here, whereas the other request kinds need a positive
					// code.
					if (code >= 0)
					{
						screen.onScoreUploaded(errType.toString());
					} else
					{
						screen.onScoreUploadFailed();
					}
				}
			} else if( type == TYPE_RECOMMEND) {
				refreshNickname(screen);

				DataInputStream dis = null;
				DataOutputStream dos = null;
				
				HttpConnection httpConnection = null;

				Vector gameIds = null;
				try
				{
					httpConnection = RecommendClient.openConnection();
		
					dos = RecommendClient.openOutput(httpConnection, 1);
					dos.writeUTF("M7RecommendGame");
				

					dis = RecommendClient.openInput(httpConnection);
					// The response is a status int, then, when the status is positive, a count and
					// that many UTF strings; a negative count throws, so it lands in the catch and
					// is reported like any other failure.
					if (dis.readInt() > 0)
					{
						int gameNum = dis.readInt();
						if (gameNum < 0)
							throw new IOException();
						gameIds = new Vector();
						for (int i = 0; i < gameNum; i++)
						{
							gameIds.addElement(dis.readUTF());
						}
					}
				} catch (Exception ignored) {
					gameIds = null;
				} finally
				{
					// Each close has its own try, so a failing close does not skip the ones after
					// it.
					if (dos != null)
					{
						try
						{
							dos.close();
						} catch (IOException ignored) {
						}
					}
					if (dis != null)
					{
						try
						{
							dis.close();
						} catch (IOException ignored) {
						}
					}
					if (httpConnection != null)
					{
						try
						{
							httpConnection.close();
						} catch (IOException ignored) {
						}
					}
				}
				if( !stopped ) {
					// A null list (an exception or a non-positive status) leads to 68, an empty
					// list to 67, and a non-empty list to 66.
					if( gameIds != null ) {
						if( gameIds.size() > 0 ) {
							screen.goTo(66);
						} else {
							screen.goTo(67);
						}
					} else {
						screen.goTo(68);
					}
				}
			}else if (type == TYPE_DOWNLOAD)
			{
                refreshNickname(screen);
        
                // Example: "s|12|0" gives i=1 and j=4, so session "s", gameId 12, jarType 0; a
                // null session was packed as "", which makes i 0.
                int i = arg.indexOf("|");
                int j = arg.indexOf("|", i + 1);
                String sessionId = arg.substring(0, i);
				int gameId = Integer.parseInt(arg.substring(i + 1, j));
				int jarType = Integer.parseInt(arg.substring(j + 1));
				
				DataInputStream downloadStream = RecommendClient.openDownload(gameId, jarType, sessionId);
				RecommendClient downloadClient;
				
				// Short-circuit order: load runs only on a non-null stream, a stop after loading
				// drops the loaded result, and the failure callback fires only when not stopped.
				if (downloadStream == null || (downloadClient = new RecommendClient()).load(downloadStream) < 0 || stopped)
				{
					if (!stopped)
						screen.onDownloadFailed();
				}
				else{
					screen.onDownloaded(downloadClient);
				}
			}
		}
	}


	// Fetches the current nickname and passes it to the screen before a request is handled.
	private void refreshNickname(GameSession screen)
	{
		StringBuffer strResult = new StringBuffer();
		// The screen is updated only on a positive code while not stopped; otherwise its nickname
		// is left as it was.
		int code = RecommendClient.fetchValue("nickname", strResult);
		if( !stopped && code > 0 )
			screen.updateNickname(strResult.toString());
	}

    /**
     * Static, so one counter is shared by all instances; each enqueue pre-increments it, so the
     * first id is 1.
     */
    private static int sequence = 0;

    public RequestQueue()
	{
		// The worker starts in the constructor and blocks in wait until the first request is
		// queued.
		new Thread(this).start();
	}
}
