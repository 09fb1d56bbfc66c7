/*
 * Stores events as newline-separated JSON lines in app-private files, one file per session, named
 * with a prefix, an underscore and the session start time. saveEvent appends to the current
 * session's file, writing a session-start record first when the file is new and keeping the file
 * count near 100. loadSendEvents returns the pending batch file if one exists, or else
 * prepareSendFile merges older session files into a new batch and deletes them. clearSendEvents
 * removes the batch. The public methods lock on the class, so listing, appending and merging do
 * not interleave.
 */
package com.talrezo.mobile.android.sdk;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EventCache {
	/**
	 * Set to the latest session-start record each time a new session file is begun.
	 */
	static JSONArray pendingSession;

	public static void saveEvent(String event) {
		if (event == null) {
			return;
		}

		String namePrefix = "CNZZEvents";
		synchronized (EventCache.class) {

			File dir = SdkState.context.getFilesDir();
			String[] nameList = dir.list(new EventFileFilter(namePrefix));
			if (nameList != null && nameList.length != 0) {
				Arrays.sort(nameList);

				// At 100 or more files, the first name in sorted order is deleted before writing,
				// and only one file goes per call; names sort by start time while the timestamps
				// have equal digit counts.
				if (nameList.length >= 100) {
					SdkState.context.deleteFile(nameList[0]);
				}
			}

			String name = namePrefix + '_' + SdkState.sessionStartTime;
			File file = SdkState.context.getFileStreamPath(name);
			// A missing file marks the first event of this session, so the session-start record
			// becomes its first line.
			if (!file.exists()) {
				String sessionStartEvent = createSessionStartEvent();
				event = sessionStartEvent + '\n' + event;
			}

			try {
				FileOutputStream outputStream = null;
				try {
					// MODE_APPEND keeps earlier lines, and each event ends with a newline so the
					// reader can parse one array per line.
					outputStream = SdkState.context.openFileOutput(name,
							Context.MODE_APPEND);

					outputStream.write(event.getBytes());
					outputStream.write('\n');
				} catch (IOException e) {
					Log.d("CNZZ", "Can't write file!");
				} finally {
					if (outputStream != null) {
						outputStream.close();
					}
				}
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Builds [session-start type id, label, start time, {Loc, Net}]; org.json drops a key whose
	 * value is null, so Loc or Net is absent when unavailable.
	 */
	private static String createSessionStartEvent() {
		JSONArray eventArray = new JSONArray();
		eventArray
				.put(Constants.EventType.SESSION_START.getID());
		eventArray.put("SessionStartEvent");
		eventArray.put(SdkState.sessionStartTime);

		JSONObject customData = new JSONObject();
		try {
			customData.put("Loc", DeviceInfo.getLastLocation());
			customData.put("Net", DeviceInfo.getConnectedNetworks(SdkState.context));
		} catch (JSONException e) {
		}

		eventArray.put(customData);
		pendingSession = eventArray;
		return eventArray.toString();
	}

	public static JSONArray loadSendEvents() {
		String earlySendFile = "CNZZSendEvents";
		String namePrefix = "CNZZEvents";
		synchronized (EventCache.class) {

			File earlySendFileObject = SdkState.context
					.getFileStreamPath(earlySendFile);

			if (!earlySendFileObject.exists()) {

				// No pending batch exists, so one is built from the finished session files.
				return prepareSendFile(earlySendFile, namePrefix);
			}

			FileInputStream inputStream = null;
			try {
				try {
					inputStream = SdkState.context
							.openFileInput(earlySendFile);

					byte[] buf = new byte[inputStream.available()];
					inputStream.read(buf);
					try {
						return new JSONArray(new String(buf));
					} catch (JSONException jsonException) {
						Log.d("CNZZ",
								"exception " + jsonException.toString());
						// An unparsable batch is deleted, so the next call rebuilds from session
						// files instead of failing again.
						earlySendFileObject.delete();
					}
				} catch (IOException e) {
					Log.d("CNZZ", "Fail to read " + earlySendFile + ".");
				} finally {
					inputStream.close();
				}
			} catch (Exception ignored) {
			}
			return null;
		}
	}

	/**
	 * Merges older session files, oldest first, into one array of event arrays, writes it to the
	 * batch file and returns it. Returns null when there are no files, nothing parsed, or a name
	 * does not split into exactly two parts on the underscore.
	 */
	private static JSONArray prepareSendFile(String earlySendFile,
			String namePrefix) {

		File dir = SdkState.context.getFilesDir();
		String[] nameList = dir.list(new SendFileFilter(namePrefix));
		if (nameList != null && nameList.length != 0) {

			Arrays.sort(nameList);
			long totalSize = 0L;

			JSONArray combinedEvents = new JSONArray();

			for (int i = 0; i < nameList.length; i++) {
				String fileName = nameList[i];
				String[] tokens = fileName.split("_");
				JSONArray fileEvents;

				// A malformed name deletes that file and abandons the whole merge, so later files
				// wait for the next call.
				if (tokens.length != 2) {
					Log.d("CNZZ", "Read cache file error!");
					SdkState.context.deleteFile(nameList[i]);
					return null;
				}

				long timestamp = Long.parseLong(tokens[1]);

				// Sorted order puts the live session's file last, and it is still being appended
				// to, so the merge stops there.
				if (timestamp == SdkState.sessionStartTime)
					break;

				try {
					FileInputStream fileReader = null;
					try {

						File fileRef = SdkState.context
								.getFileStreamPath(fileName);
						long size = fileRef.length();
						// 573,440 bytes is 560 KiB; a single file above that is discarded unread.
						if (size > 573440L) {
							SdkState.context.deleteFile(fileName);

						} else {
							totalSize += size;
							// Once the running total passes 560 KiB the loop exits before the
							// deletion below, so this file and all later ones stay for a later
							// batch.
							if (totalSize > 573440L) {
								break;
							}

							fileReader = SdkState.context
									.openFileInput(fileName);

							BufferedReader reader = new BufferedReader(
									new InputStreamReader(fileReader));

							String nextLine = null;
							int rowCount = 0;
							while ((nextLine = reader.readLine()) != null) {
								rowCount++;
								// A line that fails to parse is skipped, while the rest of the
								// file is still merged.
								fileEvents = null;
								try {
									fileEvents = new JSONArray(nextLine);
								} catch (JSONException e) {
								}

								if (fileEvents != null)
									combinedEvents.put(fileEvents);

								if (rowCount % 10 == 0)
									System.gc();

							}

						}

					} catch (Exception e) {
						Log.d("CNZZ", "Fail to read " + fileName + ".");
					} finally {
						if (fileReader != null) {
							fileReader.close();
						}
						System.gc();
					}

				} catch (Exception ignored) {
				}

				// Each file reached here is deleted even if reading it failed partway, so its
				// events survive only in combinedEvents.
				File fileRef = SdkState.context.getFileStreamPath(fileName);
				if (fileRef.exists()) {
					SdkState.context.deleteFile(fileName);
				}

			}

			if (combinedEvents.length() <= 0) {
				return null;
			}

			try {
				FileOutputStream sendFileWriter = null;
				try {
					sendFileWriter = SdkState.context.openFileOutput(
							earlySendFile, Context.MODE_PRIVATE);
					// MODE_PRIVATE overwrites any earlier batch file instead of appending.
					sendFileWriter.write(combinedEvents.toString().getBytes());
					sendFileWriter.flush();
				} catch (IOException e) {
					Log.d("CNZZ", "Write " + earlySendFile + " error!");
				} finally {
					sendFileWriter.close();
					System.gc();
				}

			} catch (Exception e) {
			}

			// Returned even when writing the batch file failed, so this call still gets the merged
			// events.
			return combinedEvents;
		}
		return null;
	}

	/**
	 * Once the batch is deleted, the next loadSendEvents builds a new one from session files.
	 */
	public static void clearSendEvents() {
		String earlySendFile = "CNZZSendEvents";
		synchronized (EventCache.class) {
			File earlySendFileObject = SdkState.context
					.getFileStreamPath(earlySendFile);
			if (earlySendFileObject.exists())
				SdkState.context.deleteFile(earlySendFile);
		}
	}
}
