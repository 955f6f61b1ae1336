/*
 * Connects one RestfulRServices instance to a logger through background threads that fetch server
 * events and pass them to processEvents. The connection mode picks the threads. Websocket and push
 * modes run a thread that drains queue, a thread that fills it (a websocket client or the
 * service's listener loop) and a status-polling thread. Poll mode runs one thread that fetches
 * events directly. processEvents routes each event by eventType to the logger or to logstore, and
 * stopActionThread sets the shared stop flag, wakes the draining thread and joins every thread.
 */
package org.syvaza.r.server;

import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.syvaza.r.client.ElasticEventsClient;

public class RL  {
	private String _name=null;
	private String _id;
	private RestfulRServices r;
	private Exception creationException;
    /**
     * Volatile because up to three worker threads read it while stopActionThread writes it.
     */
    private volatile boolean stop=false;
	private Thread actionsThread;
    private boolean handleEvents;
    private String device;
    private String spreadsheet;
    private String panel;

	private RLogger logger;
	private boolean handleLog=true;

	
	public static int EVENTS_NUMBER_MAX_POLLING=100;
	public static int EVENTS_NUMBER_MAX_PUSHLET=1;
	public static int EVENTS_NUMBER_MAX_WEBSOCKET=0;
	
	private StringBuffer logstore = new StringBuffer();
	
	private int conmode;
	private Thread actionsThread2;
	private Thread actionsThread3;

	/**
	 * Written by the websocket thread and set to null by the callback given to the client factory.
	 * A null value makes that thread build a new client on its next pass, within about 100 ms.
	 */
	ElasticEventsClient client=null;
	
	/**
	 * Compared with each CONSOLE_PRINT event's sourceUID; matching events are not logged.
	 */
	String uid;
	
	/**
	 * This link's own queue of up to 100 event batches. An empty batch is
	 * the stop signal.
	 */
	private ArrayBlockingQueue<Properties[]> queue = new ArrayBlockingQueue<Properties[]>(100);
	
	ReentrantLock eventsProcessingLock = new ReentrantLock();
	
	static final int CON_POLL = 0;
	static final int CON_PUSH = 1;
	static final int CON_WEBSOCKET = 2;
	
	
	/**
	 * Fields are stored before setR because setR may start the threads at once, and starting them
	 * reads handleEvents and conmode.
	 */
	public RL(String id, RestfulRServices r, boolean handleEvents, boolean handleLog, String device, String spreadsheet, String panel,RLogger logger,int conmode, String uid) {
		_id = id;
		this.device=device;
		this.spreadsheet=spreadsheet;
		this.panel=panel;
		this.handleEvents=handleEvents;
		this.handleLog=handleLog;
		this.logger=logger;
		this.conmode=conmode;
		this.uid=uid;
		setR(r);
	}
	
	/**
	 * Refuses websockets when the services report SSL or when a non-empty http.proxyHost system
	 * property is set. An exception from isSSLEnabled is printed, and the proxy check then
	 * decides.
	 */
	boolean isWebSocketSupported() {
		try {
			if (getR().isSSLEnabled()) {
				return false;
			}
		} catch (Exception e) {e.printStackTrace(); }
		
		
		if (System.getProperty("http.proxyHost")!=null && !("".equals(System.getProperty("http.proxyHost")))) {
			return false;
		}
		
		return true;
	}
	
	public boolean isHandleLog() {
		return handleLog;
	}


	public void setHandleLog(boolean handleLog) {
		this.handleLog = handleLog;
	}


	public String getDevice() {
		return device;
	}
	
	public String getSpreadsheet() {
		return spreadsheet;
	}
	
	public String getPanel() {
		return panel;
	}
	

	public String getName() {
		return _name == null ? _id : _name;
	}

	public void setName(String name) { this._name = name; }

	public String getId() {	return _id; }
	
	public RestfulRServices getR() {return r;}

	/**
	 * Starts threads only for handleEvents with non-null services. initActionsThread does nothing
	 * if threads already exist, and running threads look up getR() the next time they call the
	 * server, so they use the new value.
	 */
	public void setR(RestfulRServices r) {
		this.r = r;
		
		if (handleEvents && r!=null) {
			initActionsThread();
		}
		
	}

	/**
	 * Threads are stopped and joined before the services are disposed, and the services are
	 * disposed only if they implement Disposable.
	 */
	public void dispose() {
		stopActionThread();	
		if (r instanceof Disposable) ((Disposable)r).dispose();
	}
	
	public Exception getCreationException() { return creationException; }

	public void setCreationException(Exception creationException) {
		this.creationException = creationException;
	}
	
	public String getLogstore() {return logstore.toString(); }
	
	/**
	 * Shares the object monitor with processEvents, so no text can be appended between reading the
	 * buffer and replacing it.
	 */
	public synchronized String takeLogstore() {
		String ret = logstore.toString();
		logstore = new StringBuffer();
		return ret;
	}
	

	
	/**
	 * Synchronized so that batches from the draining thread and the status thread never
	 * interleave. An empty batch does nothing. An event without eventType throws
	 * NullPointerException, which the worker loops catch and print, and the rest of that batch is
	 * dropped.
	 */
	public synchronized void processEvents(Properties[] events) {
		for (int i = 0; i < events.length; ++i) {
			Properties props = events[i];
			String eventType = props.getProperty("eventType");

			if (eventType.equals("APPEND_CONSOLE_LOG")) {
				// When handleLog is false, text collects in logstore until takeLogstore is called.
				if (handleLog) {logger.rLog(props.getProperty("log"));} else {logstore.append(props.getProperty("log")); }
			} else if (eventType.equals("CONSOLE_PRINT")) {
				String sourceUID=props.getProperty("sourceUID");
				String user=props.getProperty("user");
				String expression=props.getProperty("expression");
				String result=props.getProperty("result");
				
				// Skips events produced under this link's uid; other events log user>expression
				// and then the result.
				if (!sourceUID.equals(uid)) {
					if (handleLog) {
						logger.rLog(user+">"+expression+"\n");
						logger.rLog(result + "\n");
					} else { 
						logstore.append(user+">"+expression+"\n");
						logstore.append(result + "\n");
					}
				}
				
			} else if (eventType.equals("APPEND_CONSOLE_CONTINUE")) {
				if (handleLog) { logger.rLog("+\n");} else {logstore.append("+\n"); }
			} else if (eventType.equals("BROWSER")) {
			    	// Opens the uri only in a standalone package and only for the logger whose UID
			    	// started the request.
			    	if (logger.isStandalonePackage() && props.getProperty("originatorUID").equals(logger.getUID())) {
					logger.rBrowse(getR(),props.getProperty("uri"));
				}
			} else if (eventType.equals("GRAPHIC_DEVICE_UPDATED") && logger.isStandalonePackage() && props.getProperty("name").equals(getDevice())) {	logger.rShowDevice(this);
			}
		}
	}
	
	
	/**
	 * Recomputed on each call. For example, conmode 2 with SSL enabled returns 1, so push threads
	 * start instead; 0 and 1 pass through unchanged.
	 */
	int getConnectionMode() {
		if (conmode==CON_WEBSOCKET) {
			if (!isWebSocketSupported()) {
				// Downgrading and transporting with pushlets
				return CON_PUSH;
			} else { return conmode; }
		} else {return conmode; }
	}
	
	@SuppressWarnings("deprecation")
	public void initActionsThread() {
		// Allows at most one set of threads: a second call does nothing while actionsThread
		// exists.
		if (actionsThread==null && getR()!=null) {
			
			
			System.out.println(">>>>>>>>>>>>>>>>>>>>>>>> con mode :"+getConnectionMode());
			
			// Reset so the link can start again after stopActionThread.
			stop=false;
			
			if (getConnectionMode()==CON_WEBSOCKET) {

				// Events Processing Thread
				actionsThread = new Thread(new Runnable() {
					public void run() {
						while (!stop) {
								try {
									// Blocks until a batch arrives; the empty batch offered by
									// stopActionThread wakes it so the stop check can end the
									// loop.
									Properties[] events = queue.take();
									
									// Poison
									if (stop) { break; }
									processEvents(events);
								
								} catch (Exception e) { e.printStackTrace(); 
								}
							if (!stop) {try { Thread.sleep(10);} catch (Exception e) { e.printStackTrace(); } }
						}
					

						System.out.println("<initActionsThread> Thread 1 Died");

					}
				});
				actionsThread.start();
				
				
				// Websocket Thread
				actionsThread2 = new Thread(new Runnable() {
					public void run() {
						
						client = null;
						
						while (!stop) {
							
							if (client==null) {
								 try {
									 System.out.println("...REgenerating Web Socket Client ");
									 // The callback clears client, so this loop rebuilds a dropped
									 // connection; a failed creation leaves client null, and the
									 // loop retries after 100 ms.
									 client = getR().createWebSocketEventsListenerClient(EVENTS_NUMBER_MAX_WEBSOCKET, queue, new Runnable() { public void run() {client=null;}});
								 } catch (Exception e) {
				            	  e.printStackTrace();
				            	  client=null;
								}
							}
							
							// Poison
							if (stop) { break; }
						 
							try {Thread.sleep(100);  } catch (Exception e) { e.printStackTrace();  }
						}
					

						System.out.println("<initActionsThread> Thread 2 Died");

					}
				});
				actionsThread2.start();
				
				// Status Thread
				actionsThread3 = new Thread(new Runnable(){
					public void run() {
						while(!stop) {
						try {
							// Polled every 50 ms without going through the queue; each status
							// event reaches processEvents as a one-element batch.
							Properties event = getR().getStatusEvent();
							processEvents(new Properties[]{event});
						} catch (Exception e) { e.printStackTrace();} 
						
						try {Thread.sleep(50);  } catch (Exception e) { e.printStackTrace();  }
						}
						

						System.out.println("<initActionsThread> Thread 3 Died");

					}
				});
				actionsThread3.start();
				
			} else if (getConnectionMode()==CON_PUSH) {
			
				// Events Processing Thread
				actionsThread = new Thread(new Runnable() {
					public void run() {
						
						while (!stop) {
							try {
								Properties[] events = queue.take();
								
								// PoisonCase
								if (stop) break;
								processEvents(events);
								
							} catch (Exception e) { e.printStackTrace(); 
							}
							if (!stop) {try { Thread.sleep(10);} catch (Exception e) { e.printStackTrace(); } }
						}
						

						System.out.println("<initActionsThread> Thread 1 Died");

					}
				});
				actionsThread.start();
				
				// Events Listener Thread
				actionsThread2 = new Thread(new Runnable() {
					public void run() {
						while (!stop) {
							try {
								// The listener loop writes batches into queue; if it returns or
								// throws, it restarts after 50 ms unless stop is set.
								getR().startEventsListenerLoop(EVENTS_NUMBER_MAX_PUSHLET,queue);
							} catch (Exception e) { e.printStackTrace(); }
							
							// Poison
							if (stop) {break; }
							try { Thread.sleep(50);} catch (Exception e) {e.printStackTrace(); }
						}
						
						System.out.println("<initActionsThread> Thread 2 Died");
					}
				});
				actionsThread2.start();
				
				
				// Status Thread
				actionsThread3 = new Thread(new Runnable(){
					public void run() {
						while(!stop) {
						try {
							Properties event = getR().getStatusEvent();
							
							processEvents(new Properties[]{event});
						} catch (Exception e) { e.printStackTrace();} 
						try {Thread.sleep(50);  } catch (Exception e) { e.printStackTrace();  }
						}
						System.out.println("<initActionsThread> Thread 3 Died");
					}
				});
				actionsThread3.start();
			
			} else {
				System.out.println("-------ccccccccccc create Action Thread");
				// Events Polling Thread
				actionsThread = new Thread(new Runnable() {
					public void run() {
						while (!stop) {
							try {
	
								// Polls up to 100 events per call with a 10 ms pause. The
								// queue is not used in this mode.
								Properties[] events = getR().getEvents(EVENTS_NUMBER_MAX_POLLING);
								processEvents(events);
								
	
							} catch (Exception e) { 
								e.printStackTrace();
							}
	
							try {Thread.sleep(10);} catch (Exception e) { e.printStackTrace(); }
						}
						
						System.out.println("<initActionsThread> Thread 1.1 Died");

					}
				});
				actionsThread.start();	
			}
		}
	}

	/**
	 * Acts only after threads have started. stop is set before the empty batch is offered, so the
	 * woken draining thread sees it. offer does not block, and if all 100 slots are full, the
	 * draining thread still meets stop after its next take.
	 */
	public void stopActionThread() {
		if (actionsThread!=null) {
			stop=true;
			
			// Sending Poison
			queue.offer(new Properties[]{});
			
			try { actionsThread.join();} catch (Exception e2) { e2.printStackTrace(); }
			// Cleared so initActionsThread can start a new set; in poll mode the later thread
			// fields are null and are skipped.
			actionsThread=null;
			
			if (actionsThread3!=null) {try { actionsThread3.join();} catch (Exception e2) { e2.printStackTrace(); }}
			actionsThread3=null;
			
			if (actionsThread2!=null) {try { actionsThread2.join();} catch (Exception e2) { e2.printStackTrace(); }}
			actionsThread2=null;
		}
	}
	
	
	
}
