/*
 * Exposes static entry points through which a host session creates remote engine links (RL) and
 * portal links (PL), then drives them with console, eval, transfer, spreadsheet-cell and image
 * commands. Results and messages come back as RLAction objects on the shared bounded queue
 * `actions`, which the host drains with hasActions, the peekAttribute methods and takeAction.
 * Links live in static maps keyed by generated ids. Creation registers a placeholder at once and
 * fills it in later, and submitTask waits for that before running a WT callback. PTask helpers
 * stage input chunks that CLApply spreads over several links with worker threads. A Jetty server,
 * started on first need, serves help pages and the working directory.
 */
package org.syvaza.r.server;

import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpHost;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.session.HashSessionIdManager;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.syvaza.r.client.BadPortalLoginOrPassword;
import org.syvaza.r.client.CurrentEngineChangeListener;
import org.syvaza.r.client.PortalServicesImpl;
import org.syvaza.r.client.RKit;
import org.syvaza.r.client.RestfulRServicesImpl;
import org.syvaza.r.common.Engine;
import org.syvaza.r.common.RestUtils;
import org.syvaza.r.server.http.frontend.DefaultServlet;
import org.syvaza.r.server.http.frontend.DirectoryProvider;
import org.syvaza.r.server.http.frontend.HelpServlet;

public class RRestListener { 
	/**
	 * Engine links by id ("RL-" plus a random UUID). An entry exists from the moment makeRL
	 * registers it, even while its R service is still null during creation.
	 */
	private static ConcurrentHashMap<String, RL>  _rlinkHash=new ConcurrentHashMap<String, RL>();
	/**
	 * Next number used by makePTask to build ids PTASK_1, PTASK_2, and so on.
	 */
	private static long RPTASKS_COUNTER=1;
	/**
	 * Parallel-task state by PTask id, from makePTask until PTDispose or RLPutList removes it.
	 */
	private static ConcurrentHashMap<String, PTaskInfo>  _ptasksHash=new ConcurrentHashMap<String, PTaskInfo>();
	/**
	 * Identifier of this listener instance, passed to every remote console, eval and put call and
	 * returned by the logger's getUID.
	 */
	private static String UID="RRestListener-"+UUID.randomUUID().toString();
	/**
	 * Outbox read by the host. It holds at most 1000 entries, and offer returns false without
	 * adding anything when the queue is full.
	 */
	public static ArrayBlockingQueue<RLAction> actions = new ArrayBlockingQueue<RLAction>(1000);
	/**
	 * Everything written to System.out and System.err after init. GetJavaLog reads it and
	 * ResetJavaLog replaces it.
	 */
	private static StringBuffer javaLog= new StringBuffer();
	/**
	 * Last RestfulRServices handed to rBrowse. The help servlet's RKit returns it from getR.
	 */
	private static RestfulRServices restfulR=null;
	/**
	 * Port the help server bound to. It stays null until startHelpServer succeeds, and a null
	 * value is the trigger to start the server.
	 */
	private static Integer helpport=null;
	/**
	 * Local directory the help server exposes under /wd and the place where RLImageGet writes
	 * images. It is read at request time, so changing it takes effect immediately.
	 */
	public static String wdir="";
	
	/**
	 * Stores the working directory and redirects both standard streams into javaLog, so later
	 * console output can be fetched with GetJavaLog instead of appearing on the process console.
	 */
	public static void init(String wdir) {
		RRestListener.wdir=wdir;
		
		 // Each write call decodes its bytes with the platform default charset and appends the
		 // result, so a multi-byte character split across calls is decoded piece by piece.
		 PrintStream ps=new PrintStream(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				javaLog.append(new String(new byte[]{(byte) b}));
			}
			
			@Override
			public void write(byte[] b) throws IOException {
				javaLog.append(new String(b));
			}
			
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Copies only the len bytes starting at off, so the caller's surrounding buffer
				// contents are not logged.
				byte[] bb=new byte[len];
				for(int i=0;i<bb.length;++i) bb[i]=b[off+i];
				javaLog.append(new String(bb));
			}
		});
		System.setOut(ps);
		System.setErr(ps);
	}
	/**
	 * When true, RLImageGet also starts the help server and posts a browse action for the saved
	 * image.
	 */
	public static boolean standAlonePackage=true;
	public static boolean isStandalonePackage() {
		return standAlonePackage;
	}

	/**
	 * Number of queued actions not yet removed by takeAction.
	 */
	public static int actionsCount() {
		return actions.size();
	}
	
	/**
	 * Checks without removing anything; the head stays in place until takeAction.
	 */
	public static boolean hasActions() {
		return actions.peek()!=null;
	}
	
	/**
	 * Uppercases the first character only, e.g. "name" becomes "Name". An empty string throws, and
	 * the peek methods catch that and return null.
	 */
	private static String capitalizeFirstLetter(String s) {
		return (""+s.charAt(0)).toUpperCase()+s.substring(1);
	}
	
	/**
	 * Reads one property of the head action through its getter, e.g. attribute "url" calls
	 * getUrl(). Returns null when the queue is empty, the getter is missing, or the value is not a
	 * String.
	 */
	public static String peekAttributeString(String attribute) {
		try {
			
		Object o= actions.peek();
		if (o==null) return null;
			// Reflection lets a single entry point serve every RLAction subclass. The host must
			// peek before takeAction, because the head is what gets read.
			return (String) o.getClass().getMethod("get"+capitalizeFirstLetter(attribute)).invoke(o);
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Same getter lookup as peekAttributeString, but casts the result to a byte array, for
	 * payloads such as the serialized value in an assign action.
	 */
	public static byte[] peekAttributeRawArray(String attribute) {
		try {
			
		Object o= actions.peek();
		if (o==null) return null;
			return (byte[]) o.getClass().getMethod("get"+capitalizeFirstLetter(attribute)).invoke(o);
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}

	
	/**
	 * Removes the head action once the host has read its attributes. take blocks when the queue is
	 * empty, so callers check hasActions first.
	 */
	public static void takeAction() {
		try {
			actions.take();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns arbitrary text into a chain of print("...",quote=FALSE); statements, one per line.
	 * Double quotes become \', tabs become four spaces, carriage returns are dropped and
	 * backslashes become '/'. For example, a"b newline c gives
	 * print("a\'b",quote=FALSE);print("c",quote=FALSE);
	 */
	public static String convertToPrintCommand(String s) {
		
		// Empty input yields an empty command rather than print("",quote=FALSE);
		if (s.length()==0) return "";
		
		StringBuffer sb=new StringBuffer();
		sb.append("print(\"");
		for(int i=0;i<s.length();++i) {
			char c=s.charAt(i);
			if (c=='\n') {
				// A newline in the last position is dropped, so text ending in a newline does not
				// produce an empty trailing print.
				if (i==s.length()-1) { }
				else {
					sb.append("\",quote=FALSE);print(\"");
				}
			} else
			if (c=='"') {	sb.append("\\'");	} else
			if (c=='\t') { sb.append("    "); } else
			if (c=='\r') { } else
			if (c=='\\') { sb.append("/"); } else
			
			{ sb.append(c); }
		}
		// Closes whichever print statement is open, including the first one when the text has no
		// interior newline.
		sb.append("\",quote=FALSE);");
		return sb.toString();
	}
	
	/**
	 * Creates the task state sized for `size` input slots and returns its id. The caller then
	 * fills inputs with PTSetInput and later reads results with PTGetOutput.
	 */
	public static String makePTask(int size) {
		String ptid= "PTASK_"+(RPTASKS_COUNTER++);
		_ptasksHash.put(ptid,new  PTaskInfo(size));
		return ptid;
	}
	
	/**
	 * Removes the task. Later PT* calls on this id throw NullPointerException because the map
	 * lookup returns null.
	 */
	public static void PTDispose(String ptid) {
		_ptasksHash.remove(ptid);
	}
	
	
	/**
	 * Index must be within 0 to size-1 as given to makePTask, otherwise the array store throws.
	 */
	public static void PTSetInput(String ptid, int index, byte[] ab) {
		_ptasksHash.get(ptid).input[index]=ab;
	}
	
	/**
	 * Element names that RLPutList sends with the serialized input list.
	 */
	public static void PTSetNames(String ptid, String[] names) {
		_ptasksHash.get(ptid).names=names;
	}
	
	/**
	 * Single-name overload: wraps the name in a one-element array.
	 */
	public static void PTSetNames(String ptid, String names) {
		_ptasksHash.get(ptid).names=new String[]{names};
	}
	
	public static String[] PTGetNames(String ptid) {
		return _ptasksHash.get(ptid).names;
	}
	
	public static void PTSetType(String ptid, String type) {
		_ptasksHash.get(ptid).type=type;
	}
	
	public static String PTGetType(String ptid) {
		return _ptasksHash.get(ptid).type;
	}

	/**
	 * The task length is the input array size fixed in makePTask. CLApply finishes once that many
	 * indexes are done.
	 */
	public static int PTGetLength(String ptid) {
		return _ptasksHash.get(ptid).input.length;
	}
	
	/**
	 * Valid only after CLApply has processed this index. Before that the slot holds whatever
	 * PTaskInfo initialised it with.
	 */
	public static byte[] PTGetOutput(String ptid, int index) {
		return _ptasksHash.get(ptid).output[index];
	}

	/**
	 * The byte[] overloads send a serialized function; the String overloads call a function by
	 * name. The choice happens at run time through instanceof on the Object parameter.
	 */
	public static void CLApply(String rlid , String ptid, String ato, byte[] function, int nbthreads, boolean async) {
		CLApplyPrivate( rlid , ptid, ato, function, nbthreads, async);
	}

	public static void CLApply(String[] rlids , String ptid, String ato, byte[] function, int nbthreads, boolean async) {
		CLApplyPrivate(rlids, ptid, ato, function, nbthreads, async);
	}

	public static void CLApply(String rlid , String ptid, String ato, String function, int nbthreads, boolean async) {
		CLApplyPrivate( rlid , ptid, ato, function, nbthreads, async);
	}

	public static void CLApply(String[] rlids , String ptid, String ato, String function, int nbthreads, boolean async) {
		CLApplyPrivate(rlids, ptid, ato, function, nbthreads, async);
	}

	/**
	 * Wraps a single link id so every overload ends up in the array version.
	 */
	private static void CLApplyPrivate(String rlid , String ptid, String ato, final Object function, int nbthreads, boolean async) {
		CLApplyPrivate(new String[]{rlid},  ptid, ato, function, nbthreads, async);	
	}

	/**
	 * Spreads the task's inputs over a pool of links. nbthreads worker threads each take an index
	 * from indexesToDo, borrow a free link, run the function on that input and store the result in
	 * output. A monitor then waits for all indexes and queues an RLPTAssign so the host can assign
	 * the outputs to `ato`.
	 */
	private static void CLApplyPrivate(String[] rlids, final String ptid, final String ato, final Object function, final int nbthreads, boolean async) {
		// An unknown task id is reported through the action queue and nothing starts.
		final PTaskInfo pt=_ptasksHash.get(ptid);
		if (pt==null) {
			logger.rLog("Invalid PTask:"+ptid+"\n");
			return;
		}
		
		// Free links shared by all workers. Its capacity equals the number of ids, so the number
		// of calls in flight is limited by the link count even when nbthreads is larger.
		final ArrayBlockingQueue<RL> workersQueue=new ArrayBlockingQueue<RL>(rlids.length);
		for(int i=0;i<rlids.length;++i) {
			RL rl= _rlinkHash.get(rlids[i]);
			if (rl==null) {
				logger.rLog("Invalid RLink:"+rlids[i]+"\n");
				return;
			}
			// Any invalid id aborts the whole call before a thread is started, so a partial pool
			// is never used.
			workersQueue.offer(rl);
		}
		
	
		final Thread[] workers=new Thread[nbthreads];
		
		for(int t=0;t<nbthreads;++t) {
			final int threadIndex=t;
			workers[t]=new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Workers loop until the done count reaches the task length. Done indexes
						// are never removed, so this condition only moves toward finishing.
						while(pt.indexesDone.size()<pt.input.length) {
							
							Integer currentIndex=null;
							RL currentRlink=null;
							try {
								// Blocks until an index is available. The monitor's interrupt ends
								// this wait for threads still idle once the task has completed.
								currentIndex = pt.indexesToDo.take();
								// An index of -1 is a stop marker that makes this worker return at
								// once.
								if (currentIndex.intValue()==-1) return;
								
								// Blocks until some other worker returns a link, so at most one
								// call runs on each pooled link at a time.
								currentRlink=workersQueue.take();
								
								// Each index writes only its own output slot, so workers never
								// write the same slot concurrently.
								pt.output[currentIndex]=
								(function instanceof String) ?
										(currentRlink.getR().doCallByName((String) function, pt.input[currentIndex], false))
										:
										(currentRlink.getR().doCallBySerialized(
										(byte[]) function, pt.input[currentIndex], false));
										
										// Marks the index done only after its output is stored, so
										// the monitor never sees completion before every result is
										// written.
										pt.indexesDone.offer(currentIndex);
										System.out.println("Thread<"+threadIndex+"> treated index "+currentIndex+" using RLink <"+currentRlink.getName()+">");
							} catch(InterruptedException ie) {
								// An interrupted worker puts its index back so another worker can
								// still process it.
								if (currentIndex!=null)	pt.indexesToDo.offer(currentIndex);
							} catch (Exception e) {
								e.printStackTrace();
								// A failed call is requeued and retried, possibly on another link.
								// An input that always fails is retried indefinitely.
								if (currentIndex!=null)	pt.indexesToDo.offer(currentIndex);
							} finally {
								// The borrowed link always goes back to the pool, whether the call
								// succeeded, failed or was interrupted.
								if (currentRlink!=null) workersQueue.offer(currentRlink);
							}
						}
					} finally {
						System.out.println("Thread<"+threadIndex+"> halted");
					}
				}});
			workers[t].start();
		} 
		
	
		// Monitor that waits for completion and then releases the idle workers.
		Runnable r= new Runnable() {
			@Override
			public void run() {
				logger.rLog("Waiting for Parallel Task to complete\n");
						
						// Polls every 20 ms rather than joining workers, because workers can stay
						// blocked in take after the work is finished.
						while(pt.indexesDone.size()<pt.input.length) {
							try {
								Thread.sleep(20);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						// Interrupts workers still alive, which are typically waiting on
						// indexesToDo or workersQueue, so they exit through their finally blocks.
						for(int i=0;i<workers.length;++i) {
							if (workers[i].isAlive()) workers[i].interrupt();
						}
						// The assign action is queued only after every index is done, so the host
						// reads complete outputs.
						actions.offer(new RLPTAssign(ptid, ato));
						logger.rLog("Parallel Task completed successfully \n");
			}
		};
		
		// In synchronous mode the caller blocks until every index is done; asynchronously the
		// method returns at once.
		if (async) { new Thread(r).start(); } else { r.run(); };
	}

	
	
	/**
	 * Counts the entries whose thread is still alive.
	 */
	int countWaitingThreads(Thread[] threads) {
		int count=0;
		for(int i=0;i<threads.length;++i) {
			if (threads[i].isAlive()) count++;
		}
		return count;
	}
	
	/**
	 * Logger handed to every RL and PL. Its log lines become RLLog actions and browse requests
	 * become RLBrowse actions, so all output reaches the host through the same queue.
	 */
	static RLogger logger= new RLogger() {
		@Override
		public void rLog(String s) {
			// Queued rather than printed so the host shows it in its own console. The message is
			// silently dropped when the queue already holds 1000 actions.
			actions.offer(new RLLog(s));
		}

		@Override
		public int getHelpPort() {
			// Unboxes helpport, so it requires the help server to have been started successfully;
			// otherwise it throws NullPointerException.
			return helpport;
		}

		@Override
		public String getUID() {
			return UID;
		}

		@Override
		public void rBrowse(RestfulRServices rs, String command) {
			// Stores the service that the help servlet's RKit returns. The most recent rBrowse
			// call decides which link help pages are drawn from.
			restfulR=rs;
			// The help server is started on first use, and its port is reused afterwards.
			if (helpport==null) {
				startHelpServer();
			}
			
			// Loopback URL under /rvirtual/help, with the command appended as the rest of the
			// path.
			String url="http://127.0.0.1:"+helpport+"/rvirtual/help"+command;
			actions.offer(new RLBrowse(url));
		}

		@Override
		public void rShowDevice(RL rl) {
			// Always the single-link form with wd null, so the current working directory is kept,
			// and the image is saved as jpg.
			RRestListener.RLImageGet(rl.getId(), "jpg", null, true);
		}
		
		@Override
		public boolean isStandalonePackage() {
			return RRestListener.isStandalonePackage();
		}
	};
	
	
	
	static void startHelpServer() {
		try {
			// Set before the servlets are created, so code that reads this property during startup
			// sees it enabled.
			System.setProperty("basic.rest.enabled","true");
			// Port 0 lets the operating system choose a free port, which is read back after start.
			Server server = new Server(0);
		    server.setSessionIdManager(new HashSessionIdManager(new Random()));
		    server.setStopAtShutdown(true);
		    // The context path /rvirtual is the common prefix of both URLs built elsewhere in this
		    // class.
		    ServletContextHandler context = new ServletContextHandler(server, "/rvirtual", ServletContextHandler.SESSIONS);
		    context.addServlet(new ServletHolder(new HelpServlet(new RKit() {
				@Override
				public ReentrantLock getRLock() {
					return null;
				}
				
				@Override
				public RestfulRServices getR() {
					return restfulR;
				}

				@Override
				public void addCurrentEngineChangeListener(CurrentEngineChangeListener l) {}

				@Override
				public ArrayList<CurrentEngineChangeListener> getCurrentEngineChangeListeners() {return null;}

				@Override
				public void removeCurrentEngineChangeListener(CurrentEngineChangeListener l) {}
				
			})), "/help/*");
		    
		    context.addServlet(new ServletHolder(new DefaultServlet(
		    		new DirectoryProvider() {
						@Override
						public String getDirectory() throws Exception {
							// Returns the field's value at request time, so later changes to wdir,
							// for example by RLImageGet, change what /wd serves.
							return wdir;
						}
		    		},"/wd")), "/wd/*");
			server.start();
			// Reads the real port from the first connector. This is valid only after start,
			// because before that the port is still 0.
			helpport=server.getConnectors()[0].getLocalPort();
		} catch(Exception e) {
			e.printStackTrace();
		}
	} 
	
	
	/**
	 * Search-path entries treated as already present on both sides. RLSynchUp and RLSynchDown skip
	 * them when building library() calls.
	 */
	public static String[] STANDARD_PACKAGES= new String[]{
			"package:elasticR",".GlobalEnv","package:stats",
			"package:graphics","package:grDevices","package:utils","package:datasets","package:methods","Autoloads","package:base",
			"package:Cairo",
			"package:TypeInfo",
			"package:JavaGD",
			"package:rJava",
			"package:digest",
			"package:rjson",
			"package:svMisc",
			"package:svTools",
			"package:RJSONIO",
			"package:googleVis",
			"TempEnv"
		}; 
	
	/**
	 * List copy of STANDARD_PACKAGES for contains() lookups, filled once in the static block
	 * below.
	 */
	public static ArrayList<String> STANDARD_PACKAGES_LIST = new ArrayList<String>();
	
	static {
		for(int i=0;i<STANDARD_PACKAGES.length;++i) {
			STANDARD_PACKAGES_LIST.add(STANDARD_PACKAGES[i]);
		}
	}
	
	
/**
 * Registers a placeholder RL under a fresh id, then creates the remote service either inline or on
 * a new thread. Either way the id is returned at once, and later calls through submitTask wait for
 * creation to succeed or fail. Returns {"NOK", print command} only if setting up the placeholder
 * itself throws.
 */
public static String[] makeRL(String url, String login, String password, String name, String vmuid, boolean handleLog, boolean keepHistory, int creationOption, String device, String spreadSheet, String panel, boolean async) {
	try {
		final String currentUrl=url;
		final String currentLogin=login;
		final String currentPassword=password;
		final String currentName=name;
		final String currentDevice=device;
		final String currentSpreadSheet=spreadSheet;
		// The id is generated locally, so it can be returned before the connection exists.
		final String rlinkName="RL-"+UUID.randomUUID().toString();
		// Registered before connecting, so a command issued right after an asynchronous makeRL
		// finds the entry and waits instead of reporting an invalid link.
		_rlinkHash.put(rlinkName, new RL(rlinkName, null,  handleLog,  keepHistory, device, spreadSheet, panel, logger, creationOption, UID));
		Runnable r= new Runnable() {
			
			@Override
			public void run() {
				try {
					try {
						// Session options are sent as key=value strings: the private name, the
						// device, spreadsheet and generic callback device to create, and the VM
						// uid.
						RestfulRServices rs= new RestfulRServicesImpl( currentUrl, currentLogin, currentPassword, new String[]{"privatename="+currentName,"newdevice="+currentDevice,"newspreadsheet="+currentSpreadSheet,"newgenericcallbackdevice=true","vmuid="+vmuid} );
						logger.rLog("RL Creation Succeeded\n");
						_rlinkHash.get(rlinkName).setR(rs);
					} catch(Exception e) {
						e.printStackTrace();
						logger.rLog("RL Creation Failed"+"\nuse www.show('"+rlinkName+"') to see creation error"+"\n");
						// Recording the exception ends the wait in submitTask early and lets
						// RLShow report it.
						_rlinkHash.get(rlinkName).setCreationException(e);
					}
				} catch(Exception e) {
					e.printStackTrace();
					_rlinkHash.get(rlinkName).setCreationException(e);
					logger.rLog("RL Creation Failed!\n"+ getStackTraceAsString(e)+"\n");
				}
			}
		};
		if (async) {
			new Thread(r).start();
		} else {
			r.run();
		}
		// In async mode the returned id may still point at a link whose creation later fails.
		return new String[]{rlinkName};
	} catch(Exception e) {
		e.printStackTrace();
		// The error text is returned as a ready-made print command that the host can evaluate.
		return new String[]{"NOK",convertToPrintCommand("couldn't create rlink")};
	}
}
/**
 * Portal counterpart of makeRL: registers a PL placeholder and connects inline or on a new thread.
 * In synchronous mode a bad login returns an empty array instead of the id.
 */
public static String[] makePL(String plogin, String ppassword, String url, boolean handleLog, boolean keepHistory, boolean async) {
	try {
		final String currentUrl=url;
		final String currentLogin=plogin;
		final String currentPassword=ppassword;
		// Normalises the base URL so appending "Ping.ashx" always gives base/Ping.ashx.
		final String fpurl=currentUrl.endsWith("/") ? currentUrl : currentUrl+"/";
		final String plinkName="PL-"+UUID.randomUUID().toString();
		// Registered before connecting, so submitTaskP and the portal listing methods can find the
		// entry while creation runs.
		_plinkHash.put(plinkName, new PL(plinkName, null, handleLog, keepHistory, logger));
		Runnable r= new Runnable() {
			
			@Override
			public void run() {
				try {
					// Proxy setup runs only when http.proxyHost is set and non-empty.
					// RLProxyDetect sets it to "" to mean no proxy.
					if (System.getProperty("http.proxyHost")!=null && (!"".equals(System.getProperty("http.proxyHost")))) {
						RestUtils.finalizeProxyUpdate( 
								new HttpHost(
										System.getProperty("http.proxyHost"),  
										Integer.parseInt(System.getProperty("http.proxyPort"))), 
										new URI(fpurl+"Ping.ashx")
										);
					}
					PortalServicesImpl ps= new  PortalServicesImpl( fpurl, currentLogin, currentPassword );
					logger.rLog("Portal Link Creation Succeeded\n");
					_plinkHash.get(plinkName).setP(ps);
					
				}
				catch (BadPortalLoginOrPassword bplp) {
					// A bad login is reported with its own message and stored, so the synchronous
					// caller below can detect it with instanceof.
					bplp.printStackTrace();
					logger.rLog("Bad Login or Password\n");
					_plinkHash.get(plinkName).setCreationException(bplp);
				}
				catch(Exception e) {
					e.printStackTrace();
					logger.rLog("PL Creation Failed"+"\nuse www.pshow('"+plinkName+"') to see creation error"+"\n");
					_plinkHash.get(plinkName).setCreationException(e);
				}
				
			}
		};
		// Asynchronous mode cannot know the login outcome, so it always returns the id.
		if (async) {
			new Thread(r).start();
			return new String[]{plinkName};
		} else {
			r.run();
			// Other creation failures still return the id, so RL/PL show commands can display the
			// stored exception.
			if (_plinkHash.get( plinkName ).getCreationException () instanceof BadPortalLoginOrPassword) {
				return new String[]{};
			}
			return new String[]{plinkName};
		}
	} catch(Exception e) {
		e.printStackTrace();
		return new String[]{"NOK",convertToPrintCommand("couldn't create rlink")};
	}
}
/**
 * Portal links by id ("PL-" plus a random UUID), kept separate from engine links.
 */
private static ConcurrentHashMap<String, PL>  _plinkHash=new ConcurrentHashMap<String, PL>();


/**
 * Single-link overload; every link command below has one that wraps the id in an array.
 */
public static void RLConsole(String rlid, String command, boolean async) {
	RLConsole(new String[]{rlid}, command, async);
}

/**
 * Submits one task per link, so with async each link runs on its own thread and order between
 * links is not fixed.
 */
public static void RLConsole(String[] rlids, final String command, boolean async) {
	for(int i=0;i<rlids.length;++i) {
		submitTask(rlids[i],new WT() {
			@Override
			public void run(RL rl) throws Exception {
				// Echoes the command into the session's console log, labelled with the local user
				// name, before executing it.
				rl.getR().consolePrint(UID, "Local-Session-"+System.getProperty("user.name"), command, "");
				rl.getR().console(command, rl.getDevice(), rl.getSpreadsheet(),rl.getPanel(),UID);
				logger.rLog("Command submitted to RLink ["+rl.getName()+"]\n");
				
			}},async);
	}
}

/**
 * Same flow as RLConsole without the echo step, using the mathematicaConsole call.
 */
public static void RLMathematicaConsole(String rlid, String command, boolean async) {
	RLMathematicaConsole(new String[]{rlid}, command, async);
}

/**
 * The second argument to mathematicaConsole is always true here.
 */
public static void RLMathematicaConsole(String[] rlids, final String command, boolean async) {
	for(int i=0;i<rlids.length;++i) {
		submitTask(rlids[i],new WT() {
			@Override
			public void run(RL rl) throws Exception {
				rl.getR().mathematicaConsole(command, true,  rl.getDevice(), rl.getSpreadsheet(),rl.getPanel(),UID);
				logger.rLog("Command submitted to RLink ["+rl.getName()+"]\n");
				
			}},async);
	}
}

/**
 * Graphics variant of the previous command, calling mathematicaConsoleG.
 */
public static void RLMathematicaGConsole(String rlid, String command, boolean async) {
	RLMathematicaGConsole(new String[]{rlid}, command, async);
}

public static void RLMathematicaGConsole(String[] rlids, final String command, boolean async) {
	for(int i=0;i<rlids.length;++i) {
		submitTask(rlids[i],new WT() {
			@Override
			public void run(RL rl) throws Exception {
				rl.getR().mathematicaConsoleG(command, true, rl.getDevice(), rl.getSpreadsheet(),rl.getPanel(),UID);
				logger.rLog("Command submitted to RLink ["+rl.getName()+"]\n");
				
			}},async);
	}
}

/**
 * n is passed unchanged to the remote evaluate call.
 */
public static void RLEval(String rlid, String expression, int n, boolean async) {
	RLEval(new String[]{rlid}, expression, n, async);
}
/**
 * Logs n once before the tasks are submitted, then again for each link as it submits.
 */
public static void RLEval(String[] rlids, final String expression, final int n, boolean async) {
	logger.rLog("This is n :"+n+" \n");
	for(int i=0;i<rlids.length;++i) {
		submitTask(rlids[i],new WT() {
			@Override
			public void run(RL rl) throws Exception {
				rl.getR().evaluate(expression, n, rl.getDevice(), rl.getSpreadsheet(),rl.getPanel(),UID);
				logger.rLog("Command submitted to RLink ["+rl.getName()+"] n="+n+" \n");
				
			}},async);
	}
}

/**
 * The async flag is accepted for a uniform signature, but disposal always runs on the caller's
 * thread.
 */
public static void RLDispose(String rlid, boolean async) {
	RLDispose(new String[]{rlid}, async);
}
/**
 * Unknown ids are skipped without any message.
 */
public static void RLDispose(String[] rlids, boolean async) {
	for(int i=0;i<rlids.length;++i) {
		RL rl=_rlinkHash.get(rlids[i]);
		if (rl!=null) {
			try { rl.dispose(); } catch(Exception e) { e.printStackTrace(); }
			// The entry is removed even if dispose threw, so the id is always gone afterwards.
			_rlinkHash.remove(rl.getId());
			logger.rLog("RLink ["+rl.getName()+"] sucessfully disposed \n");
		}
	}
}

/**
 * Portal counterpart of RLDispose, with the same behaviour for unknown ids and failing dispose.
 */
public static void PLDispose(String[] plids, boolean async) {
	
	for(int i=0;i<plids.length;++i) {
		PL pl=_plinkHash.get(plids[i]);
		if (pl!=null) {
			try { pl.dispose(); } catch(Exception e) { e.printStackTrace(); }
			_plinkHash.remove(pl.getId());
			logger.rLog("Portal Link ["+pl.getName()+"] sucessfully disposed \n");
		}
	}
}


/**
 * Asks each link's service to stop, one submitted task per link.
 */
public static void RLStop(String rlid, boolean async) {
	RLStop(new String[]{rlid}, async);
}

public static void RLStop(String[] rlids, boolean async) {
	for(int i=0;i<rlids.length;++i) {
		submitTask(rlids[i],new WT() {
			@Override
			public void run(RL rl) throws Exception {
				rl.getR().stop();
				logger.rLog("Stop command submitted to RLink ["+rl.getName()+"]\n");
			}},async);
	}
}

/**
 * Reading a value needs one source, so the array form only reports that it does not apply.
 */
public static void RLGet(String[] rlids, final String expression, final String ato, boolean async) {
	 logger.rLog("Function can't be applied to a cluster\n");
}

/**
 * Fetches a value in serialized form and queues an RLAssign so the host stores it. An empty ato
 * means the expression text is the target name: expression "x" with ato "" assigns to x.
 */
public static void RLGet(String rlid, final String expression, final String ato, boolean async) {
	submitTask(rlid,new WT() {
		@Override
		public void run(RL rl) throws Exception {
			byte[] ab= rl.getR().getSerialized(expression);
			// Queued rather than returned, because in async mode the caller has already returned.
			actions.offer(new RLAssign(ab,  ato.equals("") ? expression : ato));
			logger.rLog((ato.equals("") ? expression : ato)+" Has been assigned a value from RLink ["+rl.getName()+"]\n");
		}},async);
}


/**
 * Sends the staged PTask inputs and names as one list to each link.
 */
public static void RLPutList(String rlid, final String ptid, boolean async) {
	RLPutList(new String[]{rlid}, ptid, async);
}

/**
 * All links send the same staged inputs and names.
 */
public static void RLPutList(String[] rlids, final String ptid, boolean async) {
	// Looked up once before the loop; the tasks then use this reference even after the map entry
	// is removed.
	final PTaskInfo info=_ptasksHash.get(ptid);
	for(int i=0;i<rlids.length;++i) {
		
		submitTask(rlids[i],new WT() {
			@Override
			public void run(RL rl) throws Exception {
				rl.getR().putSerializedList(info.input, 
						info.names, rl.getDevice(), rl.getSpreadsheet(),rl.getPanel(),UID);
				// The task is removed from _ptasksHash as soon as its list has been sent to a link;
				// the other links send the info taken before the loop.
				PTDispose(ptid);
				logger.rLog("Value assigned to <"+RestUtils.arrayToString(info.names)+"> on RLink ["+rl.getName()+"]\n");
				
			}},async);
	}
}


/**
 * Sets the four standard proxy properties. System.setProperty throws NullPointerException for a
 * null value, so all four arguments must be non-null.
 */
public static void RLProxySet(String host, int port, String user, String password) {
	System.setProperty("http.proxyHost", host);
	System.setProperty("http.proxyPort", ""+port);
	System.setProperty("http.proxyUser", user);
	System.setProperty("http.proxyPassword", password);
}


/**
 * Finds the proxy for base/Ping.ashx through a class loaded by name, called via reflection, and
 * stores its host and port. Failures are only logged.
 */
public static void RLProxyDetect(String url) {
	String fpurl=url.endsWith("/") ? url : url+"/";
	try {
		Object proxy=RRestListener.class.getClassLoader().loadClass("org.syvaza.r.common.ProxyDetector").getMethod("getProxy", URI.class).invoke(null, new URI(fpurl+"Ping.ashx"));
		// No proxy is stored as empty strings, which makePL treats as no proxy.
		if (proxy==null) {
			System.setProperty("http.proxyHost", "");
			System.setProperty("http.proxyPort", "");
		} else {
			System.setProperty("http.proxyHost", ((HttpHost) proxy).getHostName());
			System.setProperty("http.proxyPort", ""+((HttpHost) proxy).getPort());
		}
		// Echoes the result to the host so the detected settings are visible.
		RLProxyShow();
	} catch(Exception e) {
		e.printStackTrace();
		logger.rLog("Proxy Detection Failed\n");
	}
}

/**
 * Missing properties print as empty. User and password lines appear only when set.
 */
public static void RLProxyShow() {
	logger.rLog("http.proxyHost:"+((System.getProperty("http.proxyHost")==null) ? "" : System.getProperty("http.proxyHost"))+"\n");
	logger.rLog("http.proxyPort:"+((System.getProperty("http.proxyPort")==null) ? "" : System.getProperty("http.proxyPort"))+"\n");
	if (System.getProperty("http.proxyUser")!=null && (!"".equals(System.getProperty("http.proxyUser"))))
		logger.rLog("http.proxyUser:"+System.getProperty("http.proxyUser")+"\n");
	// the password itself is never written to the log
	if (System.getProperty("http.proxyPassword")!=null && (!"".equals(System.getProperty("http.proxyPassword"))))
		logger.rLog("http.proxyPassword:********\n");
}

			

/**
 * Assigns a serialized value to a name on each link.
 */
public static void RLPut(String rlid, byte[] object, final String assignTo, boolean async) {
	RLPut(new String[]{rlid}, object, assignTo, async);
}

public static void RLPut(String[] rlids, final byte[] object, final String assignTo, boolean async) {
	for(int i=0;i<rlids.length;++i) {
		submitTask(rlids[i],new WT() {
				@Override
				public void run(RL rl) throws Exception {
					rl.getR().putSerialized(object, assignTo, rl.getDevice(), rl.getSpreadsheet(),rl.getPanel(),UID);
					logger.rLog("Value assigned to "+assignTo+" on RLink ["+rl.getName()+"]\n");
					
				}},async);
	}
}


/**
 * Calls a serialized function with serialized arguments and queues the result for assignment to
 * ato.
 */
public static void RLCall(String rlid, String ato, byte[] fun, byte[] args, boolean async) {
	RLCall(new String[]{rlid}, ato, fun, args, async);
}

/**
 * The third argument to doCallBySerialized is true here, while CLApply passes false.
 */
public static void RLCall(String[] rlids, final String ato, final byte[] fun, final byte[] args, boolean async) {
	for(int i=0;i<rlids.length;++i) {
		submitTask(rlids[i],new WT() {
				@Override
				public void run(RL rl) throws Exception {
					byte[] ab=rl.getR().doCallBySerialized(fun,args,true);
					actions.offer(new RLAssign(ab,  ato));
					logger.rLog(ato+" Has been assigned a value from RLink ["+rl.getName()+"]\n");
					
				}},async);
	}
}

/**
 * Same as the serialized form, but the function is named instead of sent.
 */
public static void RLCall(String rlid, String ato, String funname, byte[] args, boolean async) {
	RLCall(new String[]{rlid}, ato, funname, args, async);
}

public static void RLCall(String[] rlids, final String ato, final String funname, final byte[] args, boolean async) {
	for(int i=0;i<rlids.length;++i) {
		submitTask(rlids[i],new WT() {
				@Override
				public void run(RL rl) throws Exception {
					byte[] ab=rl.getR().doCallByName(funname,args,true);
					actions.offer(new RLAssign(ab,  ato));
					logger.rLog(ato+" Has been assigned a value from RLink ["+rl.getName()+"]\n");
				}},async);
	}
}



/**
 * Counter behind newTemporaryName. It only increases, so names are not reused during the process
 * lifetime.
 */
private static long _tempCounter=0;
private final static String V_TEMP_PREFIXE="V_TEMP_";
/**
 * Synchronized so concurrent tasks get distinct names, for example V_TEMP_0 then V_TEMP_1.
 */
public static synchronized String newTemporaryName(){
	return V_TEMP_PREFIXE+(_tempCounter++);
}

/**
 * Writes a value into spreadsheet cells on each link through a temporary remote variable.
 */
public static void RLCellsPut(String rlid, byte[] object, String location, boolean async) {
	RLCellsPut(new String[]{rlid}, object, location, async);
}

/**
 * The location is inserted verbatim between single quotes in the cells.put expression.
 */
public static void RLCellsPut(String[] rlids, final byte[] object, final String location, boolean async) {
	for(int i=0;i<rlids.length;++i) {
		submitTask(rlids[i],new WT() {
				@Override
				public void run(RL rl) throws Exception {
					// A fresh name per task keeps concurrent puts on one link from overwriting
					// each other's value.
					final String tempExpr=newTemporaryName();
					rl.getR().putSerialized(object, tempExpr, rl.getDevice(), rl.getSpreadsheet(),rl.getPanel(),UID);
					rl.getR().evaluate("cells.put("+tempExpr+", '"+location+"')",1,rl.getDevice(), rl.getSpreadsheet(),rl.getPanel(),UID);
					// Removes the temporary variable so it does not stay in the remote workspace.
					// If cells.put throws, this step is skipped.
					rl.getR().evaluate("rm("+tempExpr+")",1,rl.getDevice(), rl.getSpreadsheet(),rl.getPanel(),UID);
					logger.rLog("Value assigned to Cells on RLink ["+rl.getName()+"]\n");
					
				}},async);
	}
}

/**
 * Reading cells needs one source, so the array form only reports that it does not apply.
 */
public static void RLCellsGet(String[] rlids, final String range, final String ato, final String type, boolean async) {
	logger.rLog("Function can't be applied to a cluster\n");
}

/**
 * Evaluates cells.get into a temporary name, fetches it serialized, removes it, then queues an
 * RLAssign to ato.
 */
public static void RLCellsGet(String rlid, final String range, final String ato, final String type, boolean async) {
	submitTask(rlid,new WT() {
			@Override
			public void run(RL rl) throws Exception {
				final String tempExpr=newTemporaryName();
				// Range and type are inserted verbatim between single quotes.
				rl.getR().evaluate(tempExpr+"<-cells.get(range='"+range+"',type='"+type+"')",1,rl.getDevice(), rl.getSpreadsheet(),rl.getPanel(),UID);
				byte[] ab=rl.getR().getSerialized(tempExpr);
				// Uses the one-argument evaluate, unlike the surrounding calls that pass device,
				// spreadsheet and panel.
				rl.getR().evaluate("rm("+tempExpr+")");
				actions.offer(new RLAssign(ab,  ato));
				logger.rLog("Value assigned to "+ato+" from Cells on RLink ["+rl.getName()+"]\n");
			}},async);
}


/**
 * Runs cells.undo() on each link.
 */
public static void RLCellsUndo(String rlid, boolean async) {
	RLCellsUndo(new String[]{rlid}, async);
}

public static void RLCellsUndo(String[] rlids, boolean async) {
	for(int i=0;i<rlids.length;++i) {
		submitTask(rlids[i],new WT() {
				@Override
				public void run(RL rl) throws Exception {
					rl.getR().evaluate("cells.undo()",1,rl.getDevice(), rl.getSpreadsheet(),rl.getPanel(),UID);
					logger.rLog("Cells Undo on RLink ["+rl.getName()+"]\n");
				}},async);
	}
}

/**
 * Runs cells.redo() on each link.
 */
public static void RLCellsRedo(String rlid, boolean async) {
	RLCellsRedo(new String[]{rlid}, async);
}

public static void RLCellsRedo(String[] rlids, boolean async) {
	for(int i=0;i<rlids.length;++i) {
		submitTask(rlids[i],new WT() {
				@Override
				public void run(RL rl) throws Exception {
					rl.getR().evaluate("cells.redo()",1, rl.getDevice(), rl.getSpreadsheet(),rl.getPanel(),UID);
					logger.rLog("Cells Redo on RLink ["+rl.getName()+"]\n");
				}},async);
	}
}


/**
 * Downloading needs one source, so the array form only reports that it does not apply.
 */
public static void RLDownload(String[] rlids, final String file, final String wd, boolean async) {
	 logger.rLog("Function can't be applied to a cluster\n");
}

/**
 * Copies a remote file to a local path. Failures are logged, not thrown.
 */
public static void RLDownload(String rlid, final String file, final String wd, boolean async) {
	submitTask(rlid,new WT() {
		@Override
		public void run(RL rl) throws Exception {
			// A path starting with "/" is used as is; otherwise it is resolved against wd, e.g.
			// "a.csv" with wd "/tmp" gives /tmp/a.csv. The remote name is the file argument
			// unchanged.
			File localFile= new File( file.startsWith("/") ? file : wd+"/" + file);
			try {
				rl.getR().ftpDownload(file, localFile.getAbsolutePath(), (FTPDataTransferListener) null, (StopInterfaceHolder) null);
				logger.rLog("File downloaded successfully\n");
			} catch(Exception e) {
				e.printStackTrace();
				logger.rLog("File download failed\n");
			}
		}},async);
}

/**
 * Sources a local script on each link by sending its text, not the file.
 */
public static void RLSource(String rlid, final String file, final String wd, boolean async) {
	RLSource(new String[]{rlid}, file, wd, async);
}


public static void RLSource(String[] rlids, final String file, final String wd, boolean async) {
	for(int i=0;i<rlids.length;++i) {
		submitTask(rlids[i],new WT() {
				@Override
				public void run(RL rl) throws Exception {
					// Same path rule as RLDownload. A missing file ends only this link's task,
					// with a message.
					File localFile= new File( file.startsWith("/") ? file : wd+"/" + file);
					if (!localFile.exists()) {
						logger.rLog("File doesn't exist\n");
						return;
					}
					
					try {
						BufferedReader br=new BufferedReader(new FileReader(localFile));
						String line=null;
						StringBuffer sb=new StringBuffer();
						// readLine strips line terminators, so the text sent always uses "\n" line
						// endings and ends with one.
						while((line=br.readLine())!=null) {
							sb.append(line+"\n");
						}
						br.close();
						rl.getR().source(sb.toString(), rl.getDevice(), rl.getSpreadsheet(),rl.getPanel(),UID);
						logger.rLog("Script sourced successfully\n");
					} catch(Exception e) {
						e.printStackTrace();
						logger.rLog("File upload failed\n");
					}
					
				}},async);
	}
}
/**
 * Uploads one local file to each link, keeping the given name on the remote side.
 */
public static void RLUpload(String rlid, final String file, final String wd, boolean async) {
	RLUpload(new String[]{rlid}, file, wd, async);
}

public static void RLUpload(String[] rlids, final String file, final String wd, boolean async) {
	for(int i=0;i<rlids.length;++i) {
		submitTask(rlids[i],new WT() {
				@Override
				public void run(RL rl) throws Exception {
					
					File localFile= new File( file.startsWith("/") ? file : wd+"/" + file);
					if (!localFile.exists()) {
						logger.rLog("File doesn't exist\n");
						return;
					}
					
					try {
						// The two trailing arguments are passed as null, matching the listener and
						// stop holder that RLDownload also leaves unset.
						rl.getR().ftpUpload(localFile.getAbsolutePath(), file, null, null);
						logger.rLog("File uploaded successfully\n");
					} catch(Exception e) {
						e.printStackTrace();
						logger.rLog("File upload failed\n");
					}
					
				}},async);
	}
}


/**
 * True as soon as makeRL has registered the id, even while creation is pending or after it failed.
 */
public static boolean RLExists(String rlid) {
	return  (_rlinkHash.get(rlid)!=null);
}

/**
 * A device image comes from one link, so the array form only reports that it does not apply.
 */
public static void RLImageGet(String[] rlids, final String format, final String wd, boolean async) {
	 logger.rLog("Function can't be applied to a cluster\n");
}

/**
 * Fetches the link's current device image, saves it under wdir, and in standalone mode queues a
 * browse action that opens it through the help server's /wd mapping.
 */
public static void RLImageGet(String rlid, final String format, final String wd, boolean async) {
	submitTask(rlid,new WT() {
			@Override
			public void run(RL rl) throws Exception {
				// A non-null wd replaces the global working directory, which also changes what the
				// help server serves.
				if (wd!=null) {
					RRestListener.wdir=wd;
				}
				FileOutputStream fout=null;
				byte[] deviceImage=rl.getR().getDeviceImage(
						rl.getDevice(), 
						format, 
						true, //new resize
						true, //grid
						true, //box
						true, //axis
						true, //legend
						true //status bar
						);
				
				// File name is the link name with spaces replaced by underscores, then the device
				// and the format, e.g. "my link", device "d1", jpg gives my_link_d1.jpg.
				File f= new File(wdir+"/"+rl.getName().replace(' ', '_')+"_"+rl.getDevice()+"."+format);
				fout= new FileOutputStream(f);
				try {fout.write(deviceImage);} finally {fout.close();}
				fout=null;
				logger.rLog("File downloaded successfully"+"\n");
				// Outside standalone mode the file is only written, and no server or browse action
				// is involved.
				if (standAlonePackage) {
					if (helpport==null) {
						startHelpServer();
					}
					String url="http://127.0.0.1:"+helpport+"/rvirtual/wd"+"/"+f.getName();
					actions.offer(new RLBrowse(url));
				}
			}},async);
	
}

/**
 * Sends a local image to each link and sets it as the layer image there.
 */
public static void RLImagePut(String rlid, final String file, final String wd, boolean async) {
	RLImagePut(new String[]{rlid}, file, wd, async);
}

public static void RLImagePut(String[] rlids, final String file, final String wd, boolean async) {
	for(int i=0;i<rlids.length;++i) {
		submitTask(rlids[i],new WT() {
				@Override
				public void run(RL rl) throws Exception {
					
					// Always resolved relative to wd, unlike the other file commands, which accept
					// absolute paths.
					File localFile= new File( wd+"/" + file);
					if (!localFile.exists()) {
						logger.rLog("File doesn't exist\n");
						return;
					}
					
					try {
						RandomAccessFile raf= new RandomAccessFile(localFile,"r");
						// The whole file is read into memory; the int cast assumes it is under 2
						// GB.
						byte[]ab= new byte[(int)raf.length()];
						try {raf.readFully(ab);} finally {raf.close();}
						rl.getR().putFile(localFile.getName(), ab);
						// clear is always TRUE, so setLayerImage always runs with clearing
						// enabled.
						String command="setLayerImage('"+file+"', clear="+(true?"TRUE":"FALSE")+")";
						rl.getR().evaluate(command, 1, rl.getDevice(), rl.getSpreadsheet(),rl.getPanel(),UID);
						// The local file is deleted only after the remote evaluate succeeded. With
						// several links, the first success deletes it and later tasks find no
						// file.
						localFile.delete();
						logger.rLog("Layer image set successfully\n");
					} catch(Exception e) {
						e.printStackTrace();
						logger.rLog("File upload failed\n");
					}
					
				}},async);
	}
}



/**
 * Renames links; names pair with ids by position.
 */
public static void RLSetName(String rlid, String name) {
	RLSetName(new String[]{rlid}, new String[]{name});
}

/**
 * Mismatched lengths abort before any rename.
 */
public static void RLSetName(String[] rlids, final String[] names) {
	 if (rlids.length!=names.length) {
		 logger.rLog("rlid and name should have the same length\n");
		 return;
	 }
	 
		 for(int i=0;i<rlids.length;++i) {
			 final int finali=i;
			 submitTask(rlids[i],new WT() {
					@Override
					public void run(RL rl) throws Exception {
						// Runs synchronously, so the call may block up to two minutes per link
						// still being created.
						rl.setName(names[finali]);
					}},false);
		 }
}

/**
 * Loads on each link the extra packages named in a search list, for example one taken from the
 * host.
 */
public static void RLSynchUp(String rlid, String[] libs) {
	RLSynchUp(new String[]{rlid}, libs);
}

/**
 * Runs synchronously, one link after another.
 */
public static void RLSynchUp(String[] rlids, final String[] libs) {
	for(int i=0;i< rlids.length;++i) {
		final int finali=i;
		 submitTask(rlids[finali],new WT() {
				@Override
				public void run(RL rl) throws Exception {
					
					StringBuffer sb= new StringBuffer();
					for(int i=0;i<libs.length;++i) {
						String s=libs[i];
						// Only "package:" entries outside the standard list, and not tcltk, are
						// loaded. For {"package:stats","package:zoo",".GlobalEnv"} the built
						// command is "library(zoo);".
						if (s.startsWith("package:")  && (!RRestListener.STANDARD_PACKAGES_LIST.contains(s)) && !("package:elasticR".equals(s)) && !("package:tcltk".equals(s)) ) {
							sb.append("library("+s.substring("package:".length())+");");
						} 
					}
					System.out.println("synchup:"+sb);
					// Evaluated even when no package qualifies, in which case the expression is
					// the empty string.
					rl.getR().evaluate(sb.toString());
				}},false);
	}
}

/**
 * Reverse of RLSynchUp: reads each link's search list and asks the host to load the same extra
 * packages.
 */
public static void RLSynchDown(String rlid) {
	RLSynchDown(new String[]{rlid});
}

public static void RLSynchDown(String[] rlids) {
	for(int i=0;i< rlids.length;++i) {
		
		 submitTask(rlids[i],new WT() {
				@Override
				public void run(RL rl) throws Exception {
					
					StringBuffer sb= new StringBuffer();
					// Assumes search() comes back as a String array, which the cast enforces.
					String[] s= (String[]) rl.getR().getObject("search()",true);
					for(int i=0;i<s.length;++i) {
						String p=s[i];
						if (p.startsWith("package:") && (!RRestListener.STANDARD_PACKAGES_LIST.contains(p)) && !("package:elasticR".equals(p)) && !("package:tcltk".equals(p)) ) {
							sb.append("library("+p.substring("package:".length())+");");
						} 
					}
					System.out.println("synchdown:"+sb);
					
					// Queued as an RLEval action, so the library calls run on the host side rather
					// than on the link.
					actions.offer(new RLEval(sb.toString()));
					
				}},false);
	}
}



/**
 * The log store is read from one link, so the array form only reports that it does not apply.
 */
public static void RLEnableLog(String[] rlids) {
	 logger.rLog("Function can't be applied to a cluster\n");
}

/**
 * Acts directly on the map entry, without submitTask, so it works while creation is pending.
 */
public static void RLEnableLog(String rlid) {
	RL rl=_rlinkHash.get(rlid);
	if (rl==null) {
		logger.rLog("Invalid RLink:"+rlid+"\n");	
	} else {
		rl.setHandleLog(true);
		// Passes whatever takeLogstore returns to the action queue at the moment logging is turned
		// back on.
		logger.rLog(rl.takeLogstore());
	}
}


public static void RLDisableLog(String rlid) {
	RLDisableLog(new String[]{rlid});
}

/**
 * Turns off log handling on each link. Invalid ids are reported and the loop continues.
 */
public static void RLDisableLog(String[] rlids) {
	for(int i=0;i<rlids.length;++i) {
		RL rl=_rlinkHash.get(rlids[i]);
		if (rl==null) {
			logger.rLog("Invalid RLink:"+rlids[i]+"\n");	
		} else {
			rl.setHandleLog(false);
		}
	}
}


public static void RLShow(String rlid) {
	RLShow(new String[]{rlid});
}

/**
 * Validates every id first; one invalid id stops the command before anything is printed.
 */
public static void RLShow(String[] rlids) {
	for(int i=0;i<rlids.length;++i) {
		RL rl=_rlinkHash.get(rlids[i]);
		if (rl==null) {
			logger.rLog("Invalid RLink:"+rlids[i]+"\n");	
			return;
		}
	}
	
	// Second pass: every id is now known to exist, and the name and creation status are printed.
	for(int i=0;i<rlids.length;++i) {
		RL rl=_rlinkHash.get(rlids[i]);
		logger.rLog("RLink Name:"+rl.getName()+"\n");
			// Errors are swallowed, so a link whose service is still null or failed simply shows
			// no creation expression.
			try {
				logger.rLog("Creation Expression:"+rl.getR().getMakeRLExpression()+"\n");
			}catch(Exception e) {}
		
		if (rl.getCreationException()!=null) {
			logger.rLog("Creation Exception:"+rl.getCreationException()+"\n");
		}
	}
}

public static void PLShow(String plid) {
	PLShow(new String[]{plid});
}

/**
 * Portal counterpart of RLShow, with the same validate-first behaviour.
 */
public static void PLShow(String[] plids) {
	for(int i=0;i<plids.length;++i) {
		PL pl=_plinkHash.get(plids[i]);
		if (pl==null) {
			logger.rLog("Invalid Portal Link:"+plids[i]+"\n");	
			return;
		}
	}
	
	for(int i=0;i<plids.length;++i) {
		PL pl=_plinkHash.get(plids[i]);
		logger.rLog("Portal Link Name:"+pl.getName()+"\n");
		if (pl.getCreationException()!=null) {
			logger.rLog("Creation Exception:"+pl.getCreationException()+"\n");
		}
	}
}
	
/**
 * Sets a system property, for example the proxy settings read by makePL.
 */
public static void RLOption(String name, String value) {
	System.setProperty(name, value);
}

/**
 * Pairs names and values by position; values must be at least as long as names.
 */
public static void RLOption(String[] names, String[] values) {
	for(int i=0;i<names.length;++i) {
		System.setProperty(names[i], values[i]);	
	}
}


/**
 * Single-attribute overload of the listing command.
 */
public static void RLPList(final String plid, final String instance, final String name, final String pool, final boolean includePrivate, final boolean includeStarting, final boolean includeShared, final boolean includePublic, final boolean validate, final boolean ping, String attribute) {
	RLPList(plid, instance, name, pool, includePrivate, includeStarting, includeShared, includePublic, validate, ping, new String[] {attribute});
}

/**
 * Always runs on a new thread. It lists the portal's engines and logs each requested attribute
 * through its getter, e.g. attribute "name" calls getName().
 */
public static void RLPList(final String plid, final String instance, final String name, final String pool, final boolean includePrivate, final boolean includeStarting, final boolean includeShared, final boolean includePublic, final boolean validate, final boolean ping, final String[] attributes) {
	new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				if (_plinkHash.get(plid)!=null && _plinkHash.get(plid).getP()!=null) {
					ArrayList<Engine> engines=_plinkHash.get(plid).getP().listEngines(includePrivate, includeStarting, includeShared, includePublic, instance, name, pool, validate, ping);
							
					logger.rLog("Found "+(engines.size())+" engines"+"\n");
					for(int i=0;i<engines.size();++i) {
						logger.rLog((i+1)+":"+"\n");
						for(int j=0;j<attributes.length;++j) {
							try {
								// A bad attribute name or a null value fails only that attribute,
								// and the listing continues.
								Method m=Engine.class.getMethod("get"+RestUtils.capitalizeFirstLetter(attributes[j]));
								logger.rLog("\t"+attributes[j]+":"+(m.invoke( engines.get(i) )).toString()+"\n");
							} catch(Exception e1) {e1.printStackTrace();}
						}
					}
				} else {
					logger.rLog("Bad portal link ID\n");
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}).start();

}

/**
 * Lists the portal's engines, excluding starting ones, and calls makeRL for each with the engine's
 * own URL and credentials. Returns the new link ids, an empty array for an unknown or unconnected
 * portal, or null on error.
 */
public static String[] RLPGet(final String plid, final String instance, final String name, final String pool, final boolean includePrivate, final boolean includeShared, final boolean includePublic, final boolean validate, final boolean ping, boolean handleLog, boolean keepHistory, int creationOption, String device, String spreadsheet, String panel, boolean async) {
	try {
		ArrayList<String> results=new ArrayList<String>();
		if (_plinkHash.get(plid)!=null && _plinkHash.get(plid).getP()!=null) {
					ArrayList<Engine> engines=_plinkHash.get(plid).getP().listEngines(includePrivate, false, includeShared, includePublic, instance, name, pool, validate, ping);
					for(int i=0;i<engines.size();++i) {
						// makeRL returns {"NOK", ...} only on failure, so element 0 is then "NOK"
						// instead of an id.
						results.add(makeRL(engines.get(i).getRestfulUrl(), engines.get(i).getLogin(), engines.get(i).getPassword(), engines.get(i).getName(), engines.get(i).getVmuid(),handleLog, keepHistory, creationOption, device, spreadsheet, panel, async)[0]);
					}
		} else {
			logger.rLog("Bad portal link ID\n");
		}
		return results.toArray(new String[0]);
	} catch(Exception e) {
		e.printStackTrace();
		return null;
	}
}


/**
 * With showRunning true every registered id is listed; with false only links whose service has
 * been created are listed.
 */
public static String[] ListEngines(boolean showRunning) {
	ArrayList<String> results=new ArrayList<String>();
	for(String id : _rlinkHash.keySet()) {
		if (showRunning || !showRunning && _rlinkHash.get(id).getR()!=null) {
			results.add(id);
		}
	}
	return results.toArray(new String[] {});
}

/**
 * Same filter for portal links, based on whether the PL's service exists.
 */
public static String[] ListPortals(boolean showRunning) {
	ArrayList<String> results=new ArrayList<String>();
	for(String id : _plinkHash.keySet()) {
		if (showRunning || !showRunning && _plinkHash.get(id).getP()!=null) {
			results.add(id);
		}
	}
	return results.toArray(new String[] {});
}

/**
 * Work to run against a ready link. Exceptions it throws are turned into log messages by
 * submitTask.
 */
public static interface WT { void run(RL rl) throws Exception; }
public static interface WTP { void run(PL pl) throws Exception;  }
/**
 * Portal version of submitTask: resolves the PL, waits for pending creation, then runs the task
 * inline or on a new thread.
 */
public static  void  submitTaskP(final String plid, final WTP workerTask, boolean async) {
	Runnable r= new Runnable() {
		@Override 
		public void run() {
			
			try {
				PL pl= _plinkHash.get(plid);
				if (pl==null) {
					logger.rLog("Invalid Portal Link:"+plid+"\n");	
					return;
				}
				
				// Checked only when no service exists yet. A failure recorded before the service
				// was set ends the call at once.
				Exception e=pl.getCreationException();
				if (pl.getP()==null) {
					if (e!=null) {
						logger.rLog("PL "+plid+" creation has failed :"+"\n"+"Creation Exception:"+"\n"+getStackTraceAsString(e)+	"\n");
						return;
					} else {
						logger.rLog("Waiting for Portal Link "+plid+" .."+"\n");
						long start=System.currentTimeMillis();
						long waitFor=2*60*1000;
						// Polls every 100 ms for up to two minutes until creation either stores
						// the service or records an exception.
						while( (pl.getCreationException()==null) && pl.getP()==null && (System.currentTimeMillis()-start)<waitFor   ) {
							try {
								Thread.sleep(100);
							} catch(Exception e1) {e1.printStackTrace();}
						}
						
						if (pl.getCreationException()!=null) {
							logger.rLog("PL "+plid+" creation has failed :"+"\n"+"Creation Exception:"+"\n"+getStackTraceAsString(pl.getCreationException()));
							return;
						}
						
						if (pl.getP()==null) {
							logger.rLog("PL "+plid+" Not Available"+"\n");
							return;
						}
					}
				}
				// Reached only with a non-null service. Task exceptions go to the catch below
				// instead of escaping the thread.
				workerTask.run(pl);
			
			} catch(Exception e) {
				logger.rLog(getStackTraceAsString(e)+"\n");
			}
			
			
		}
	};
	
	// In the synchronous path the caller's thread does the waiting, so it may block up to two
	// minutes.
	if (async) { new Thread(r).start(); } else { try { r.run(); } catch (Exception e) { e.printStackTrace(); }}
	
}

/**
 * Shared runner for every link command: resolves the id, waits up to two minutes while creation is
 * pending, and runs the task only once the service exists. All outcomes are reported through the
 * logger, never thrown to the caller.
 */
public static  void  submitTask(final String rlid, final WT workerTask, boolean async) {
	Runnable r= new Runnable() {
		@Override 
		public void run() {
			
			try {
				RL rl= _rlinkHash.get(rlid);
				if (rl==null) {
					logger.rLog("Invalid RLink:"+rlid+"\n");	
					return;
				}
				
				// A link whose creation already failed is reported with the stored stack trace and
				// skipped.
				Exception e=rl.getCreationException();
				if (rl.getR()==null) {
					if (e!=null) {
						logger.rLog("RL "+rlid+" creation has failed :"+"\n"+"Creation Exception:"+"\n"+getStackTraceAsString(e)+	"\n");
						return;
					} else {
						logger.rLog("Waiting for Link "+rlid+" .."+"\n");
						long start=System.currentTimeMillis();
						// Two minutes in milliseconds.
						long waitFor=2*60*1000;
						// Ends on the first of: failure recorded, service set, or timeout.
						while( (rl.getCreationException()==null) && rl.getR()==null && (System.currentTimeMillis()-start)<waitFor   ) {
							try {
								Thread.sleep(100);
							} catch(Exception e1) {e1.printStackTrace();}
						}
						
						// Failure is checked before availability, so a failure recorded during the
						// wait is reported as a failure rather than a timeout.
						if (rl.getCreationException()!=null) {
							logger.rLog("RL "+rlid+" creation has failed :"+"\n"+"Creation Exception:"+"\n"+getStackTraceAsString(rl.getCreationException()));
							return;
						}
						
						if (rl.getR()==null) {
							logger.rLog("RL "+rlid+" Not Available"+"\n");
							return;
						}
					}
				}
				// Runs the task with the link lock-free; tasks from several threads may use the
				// same link concurrently.
				workerTask.run(rl);
			
			} catch(Exception e) {
				// Stack traces are formatted for the host's print-based log.
				logger.rLog(getStackTraceAsString(e)+"\n");
			}
			
			
		}
	};
	
	// Async spawns a fresh thread per call; there is no pool or limit on concurrent tasks.
	if (async) { new Thread(r).start(); } else { try { r.run(); } catch (Exception e) { e.printStackTrace(); }}
	
}

/**
 * Applies the same escaping as convertToPrintCommand, but without the leading print(" and trailing
 * ",quote=FALSE); so each interior newline becomes a print boundary inside whatever text it is
 * embedded in.
 */
public static String getStackTraceAsString(Throwable e) {
	StringWriter sw=new StringWriter();
	e.printStackTrace(new PrintWriter(sw));
	String s=sw.getBuffer().toString();
	
	// Rebuilds the trace character by character: quotes, tabs, carriage returns and backslashes
	// are replaced, and the final newline is dropped.
	StringBuffer sb=new StringBuffer();
	for(int i=0;i<s.length();++i) {
		char c=s.charAt(i);
		if (c=='\n') {
			if (i==s.length()-1) {
				} else {
				sb.append("\",quote=FALSE);print(\"");
			}
		} else
		if (c=='"') {	sb.append("\\'");	}else
		if (c=='\t') { sb.append("    "); } else
		if (c=='\r') { } else
		if (c=='\\') { sb.append("/"); } else
		
		{ sb.append(c); }
	}
	return sb.toString();
}

/**
 * Returns the captured Java output as a single print command, or an empty string if nothing was
 * written.
 */
public static String[] GetJavaLog() {
	return new String[]{convertToPrintCommand(javaLog.toString())};
}

/**
 * Replaces the buffer rather than clearing it; the stream installed by init appends to whatever
 * buffer javaLog refers to at write time.
 */
public static void ResetJavaLog() {
	javaLog=new StringBuffer();
}


}
