package com.brarifen.BackgroundService;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.io.IOUtils;

import app.util2.AppUtils;
import app.util2.MediaFileUtils;

import storage.StoragePaths;

/**
 * A FileObserver watches a single directory, so this class keeps one DirectoryObserver per
 * directory under rootPath, keyed by absolute path in watchers. startWatching never starts the
 * superclass watch, so events arrive through the DirectoryObserver registered for rootPath.
 */
public class RecursiveFileObserver extends FileObserver {
	public interface FileEventListener {
		public void onFileEvent(int event, File file);
	}
	
	private final Map<String, FileObserver> watchers = new HashMap<>();
	private final String rootPath;
	private final int eventMask;
	private final FileEventListener listener;
	private SharedPreferences voiceNotesPrefs;

	private SharedPreferences statusPrefs;

	private SharedPreferences checkboxPrefs;
	private Context context;

	/**
	 * See {@link FileObserver#FileObserver(String, int)}.
	 * Listens for all events {@link FileObserver#CREATE}, {@link FileObserver#OPEN}, etc.
	 * 
	 * @see FileObserver 
	 * 
	 * @param rootPath  Absolute path to the directory to be monitored.
	 */
	public RecursiveFileObserver(Context context, String rootPath, FileEventListener listener) {
		// Only this constructor sets context. handleMovedFile dereferences context, so only
		// observers built here can handle MOVED_TO.
		this(rootPath, FileObserver.ALL_EVENTS, listener);
		this.context = context;
	}

	/**
	 * See {@link FileObserver#FileObserver(String, int)}.
	 * 
	 * For a list of event mask flags, see the constants in 
	 * {@link android.os.FileObserver}.
	 * 
	 * @see FileObserver 
	 * 
	 * @param rootPath  Absolute path to the directory to be monitored.
	 * @param  mask  The mask of events to watch for
	 */
	public RecursiveFileObserver(String rootPath, int mask, FileEventListener listener) {
		super(rootPath, mask);
		
		this.rootPath  = rootPath;
		// subdirectory observers always need CREATE and DELETE_SELF to keep the watch list current
		this.eventMask = mask | FileObserver.CREATE | FileObserver.DELETE_SELF;
		this.listener  = listener;
	}

	/**
	 * Processes 'MOVED_TO' file event. When a voice note or status file is moved into the
	 * listening directory and the matching preference is enabled, this method copies it
	 * to the backup directory and optionally deletes the original.
	 * 
	 * @param file  File object for the moved file
	 */
	private void handleMovedFile(File file) {

		// Preferences are reread on every event, so toggles take effect without restarting the
		// watchers. By default voice notes and statuses are copied and the original is kept.
		String path = file.getAbsolutePath();

		Log.e("MovedFile007", path);
		MediaFileUtils.createDirectories();
		voiceNotesPrefs = context.getSharedPreferences("btnvoice", Context.MODE_PRIVATE);
		boolean isVoiceEnabled = voiceNotesPrefs.getBoolean("checked5", true);
		statusPrefs = context.getSharedPreferences("btnstatus", Context.MODE_PRIVATE);
		boolean isStatusEnabled = statusPrefs.getBoolean("checked6", true);
		checkboxPrefs = context.getSharedPreferences("btncheckbox", Context.MODE_PRIVATE);
		boolean isGalleryDuplicationEnabled = checkboxPrefs.getBoolean("checked7", false);

		// The voice-note check comes first, so a path containing both a voice-notes folder name
		// and ".Statuses" goes to voiceNotesFolder.
		if ((path.contains("WhatsApp Business Voice Notes") || path.contains("WhatsApp Voice Notes")) && isVoiceEnabled) {
			// The name is the text after the last '/'. For example, ".../Voice Notes/x/a.opus"
			// gives "a.opus".
			String fileName = path.substring(path.lastIndexOf("/") + 1);
			copyToDirectory(context, path, fileName, StoragePaths.voiceNotesFolder.getPath(), isGalleryDuplicationEnabled);
		} else if (path.contains(".Statuses") && isStatusEnabled) {
			String fileName = path.substring(path.lastIndexOf("/") + 1);
			copyToDirectory(context, path, fileName, StoragePaths.statusFolder.getPath(), isGalleryDuplicationEnabled);
		}
	}

	/**
	 * Passes events to the FileEventListener specified in the constructor.
	 * If the event is MOVED_TO, the moved file is handled as well.
	 * @param event The original event.
	 * @param file The file who created the event.
	 */
	private void dispatchEvent(int event, File file) {
		
		if (listener != null) {
			// Masking with ALL_EVENTS strips extra flag bits such as the directory flag, so the
			// equality test against MOVED_TO still matches.
			int realEvent = event & FileObserver.ALL_EVENTS; 

			listener.onFileEvent(realEvent, file);

			if (realEvent==FileObserver.MOVED_TO) {
				handleMovedFile(file);
			}
		}
	}

	private void copyToDirectory(Context context, String path, String fileName, String destDir, boolean deleteOriginal) {
		Log.e("MyTestLogs11", "start");
		// Any name containing ".nomedia", in any case, is deleted instead of copied, so it never
		// reaches the backup directory.
		if (fileName.toLowerCase().contains(".nomedia")) {
			AppUtils.deleteFileSafe(new File(path), context);
		} else {
			new AsyncTask<Void, Void, Void>() {
				protected Void copyFile(Void... unused) {

					InputStream in = null;
					OutputStream out = null;

					try {
						// On API 29 and later a document URI is tried first. If that throws, in
						// stays null and the plain file path is opened instead.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							try {
								String url = AppUtils.toDocumentUri(path);
								Log.e("MyTestLogs11Tree", url);
								in = context.getContentResolver().openInputStream(Uri.parse(url));
							} catch (Exception e) {
								Log.e("MyTestLogs11E", e.toString());
							}
						}

						// fall back to direct file access
						if (in == null) {
							in = new FileInputStream(path);
						}

						// An existing file with the same name in destDir is overwritten.
						out = new FileOutputStream(destDir + "/" + fileName);

						// Copies in 1024-byte chunks. read returns -1 only at end of stream.
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
						in.close();

						out.flush();
						out.close();
						out = null;

						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri contentUri = Uri.fromFile(new File(destDir + "/" + fileName)); //out is your output file
						mediaScanIntent.setData(contentUri);
						context.sendBroadcast(mediaScanIntent);

						context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(destDir + "/" + fileName))));

						// The original is deleted only after the copy and both scan broadcasts
						// finish without throwing, so a failed copy leaves the source in place.
						if (deleteOriginal) {
							AppUtils.deleteFileSafe(new File(path), context);
						}
					} catch (FileNotFoundException e) {
						Log.e("MyTestLogs11", e.getMessage());
					} catch (Exception e) {
						Log.e("MyTestLogs11", e.toString());
						// out is still set only when the copy stopped midway: its partial file goes.
						if (out != null) new File(destDir + "/" + fileName).delete();
					} finally {
						IOUtils.closeQuietly(in, out);
					}
					return null;
				}

				// Delegates to copyFile so that copying and any deletion run off the observer's
				// event thread.
				protected Void doInBackground(Void... unused) {
					copyFile(unused);
					return null;
				}

			}.execute();
		}
	}

    /**
	 * Start watching for events. The monitored directory is determined by <code>rootPath</code> in 
	 * the constructor.
	 */
	public void startWatching() {

		// Iterative depth-first walk of the tree. A directory whose listFiles returns null still
		// gets a watcher, but its children are not visited.
		Stack<String> stack = new Stack<>();
		stack.push(rootPath);

		while (!stack.empty()) {
            String parent = stack.pop();
            // addWatcher replaces any observer already stored for this path, so calling
            // startWatching again does not stack observers.
            addWatcher(parent);
            File path = new File(parent);
            File[] files = path.listFiles();
            if (files == null) continue;
            for (int i = 0; i < files.length; ++i) {
                if (isRealDirectory(files[i])) {
                    stack.push(files[i].getAbsolutePath());
                }
            }
        }
	}
	
	/**
	 * Stop watching for events. Event monitoring can be resumed by calling
	 * {@link #startWatching()} again.
	 */
	public void stopWatching() {
		// Synchronized because DirectoryObserver callbacks add and remove entries from their own
		// thread.
		synchronized (watchers) {
			for (FileObserver o : watchers.values())
				o.stopWatching();
			watchers.clear();
		}
	}
	
	/**
	 * Process a file event in the monitored root directory and pass it on.
	 * @param event The file event.
	 * @param path The file path.
	 */
	public void onEvent(int event, String path) {
		
		// A null path means the event concerns rootPath itself.
		File newFile;
		if (path == null) {
		    newFile = new File(rootPath);
        } else {
            newFile = new File(rootPath, path);
        }
		
		dispatchEvent(event, newFile);
	}
	
	private void addWatcher(String path) {
		synchronized (watchers) {
            FileObserver observer = watchers.remove(path);
            if (observer != null) {
                observer.stopWatching();
            }
            observer = new DirectoryObserver(path, eventMask);
            observer.startWatching();
            watchers.put(path, observer);
		}
	}
	
	private void removeWatcher(String path) {
		synchronized (watchers) {
            FileObserver observer = watchers.remove(path);
            if (observer != null) {
                observer.stopWatching();
            }
        }
	}
	
	
	/**
	 * listFiles never returns "." or "..". These checks only matter for names that come in from
	 * events.
	 */
	private boolean isRealDirectory(File file) {
		return file.isDirectory() 
		    && !file.getName().equals(".")
		    && !file.getName().equals("..");
	}
	
	private class DirectoryObserver extends FileObserver {
		private String watchedPath;
		
		public DirectoryObserver(String path, int eventMask) {
			super(path, eventMask);
			watchedPath = path;
		}
		
		@Override
		public void onEvent(int event, String path) {
			File newFile;
			if (path == null) {
			    newFile = new File(watchedPath);
            } else {
                newFile = new File(watchedPath, path);
            }
			
			// A new or moved-in subdirectory gets its own watcher once its CREATE or MOVED_TO event
			// arrives. Files written into it before that produce no event here.
			switch (event & FileObserver.ALL_EVENTS) {
			case FileObserver.CREATE:
			case FileObserver.MOVED_TO:
				if (isRealDirectory(newFile)) {
                    addWatcher(newFile.getAbsolutePath());
                }
				break;
			// DELETE_SELF drops this directory's watcher, and the event is still dispatched
			// afterwards.
			case FileObserver.DELETE_SELF:
				removeWatcher(watchedPath);
				break;	
			}
			
			dispatchEvent(event, newFile);
		}
	}
	
}
