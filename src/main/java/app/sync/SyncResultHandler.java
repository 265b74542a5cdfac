/*
 * Applies the results of server calls, handed back through callbacks, to the user account, display
 * settings, the local ai table and the SyncScheduler that made the calls. onLoaded uses kind to
 * choose what its result map means, while the other three callbacks ignore kind. Numbers arrive as
 * strings and are parsed with Integer.parseInt, where a failure leaves 0. Most branches reset a
 * scheduler busy flag whether or not the call succeeded, and onAiChatsLoaded ends by scheduling
 * ApiScheduleTask on the "main" executor.
 */
package app.sync;

import android.text.TextUtils;

import app.ai.CategoryStore;
import app.ai.ChatMessage;
import app.model.Note;
import app.api.ApiClient;
import app.markup.MarkdownConverter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;

public final class SyncResultHandler implements MapListener, ItemListener {
   public final int kind;
   public final SyncScheduler scheduler;

   public SyncResultHandler(SyncScheduler scheduler, int kind) {
      this.kind = kind;
      this.scheduler = scheduler;
   }

   /**
    * On success records the profile sync time and hands every field to updateProfile with null
    * strings turned into ""; the two scheduler flags are reset on failure too.
    */
   @Override
   public void onSyncResult(boolean success, String token, String email, int plan, boolean verified, String name,
         String avatarUrl, String region, String locale, int deviceLimit, long space, long usedSpace, long expiresAt,
         int status, String message, boolean trial, String extra) {
      SyncScheduler scheduler = this.scheduler;
      if (success) {
         scheduler.profileSyncTime = SyncScheduler.nowSeconds();
         UserAccount account = UserAccount.getInstance();
         // The argument order of updateProfile differs from this callback's: locale comes before
         // deviceLimit and region after it, so keep the two lists matched when editing.
         account.updateProfile(token != null ? token : "", email != null ? email : "", plan, verified,
               name != null ? name : "", avatarUrl != null ? avatarUrl : "", locale != null ? locale : "",
               deviceLimit, region != null ? region : "", space, usedSpace, expiresAt, status, message, trial,
               extra != null ? extra : "");
      }

      scheduler.profileSyncing = false;
      scheduler.backupPaused = false;
   }

   /**
    * kind selects the branch; there is no case 1, so kind 1, like any kind above 7, takes the
    * default branch.
    */
   @Override
   public void onLoaded(boolean success, HashMap result) {
      switch (this.kind) {
         case 0: {
            SyncScheduler scheduler = this.scheduler;
            if (success) {
               scheduler.lastDirTime = SyncScheduler.nowSeconds();
               // ai_end_at is in seconds and Date needs milliseconds, hence the factor 1000L.
               long aiEndAt = Database.toLong((String) result.get("ai_end_at"));
               Date aiEndDate = new Date(aiEndAt * 1000L);
               DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
               String aiEndText = format.format(aiEndDate);
               // Formatting to yyyy-MM-dd and parsing back truncates the end time to midnight of
               // that day in the default time zone, so an end time late in some afternoon becomes
               // that day's 00:00.
               Date aiEndDay = null;
               try {
                  aiEndDay = format.parse(aiEndText);
               } catch (ParseException ignored) {
               }

               // Empty when the AI period has already ended
               String aiEndDayText = "";
               // Because of that truncation, an AI period ending later today already compares
               // before now and yields an empty text; a failed parse leaves aiEndDay null and
               // keeps the text.
               if (aiEndDay == null || aiEndDay.compareTo(new Date()) >= 0) {
                  aiEndDayText = aiEndText;
               }

               // Rows in state 3 move to state 2, the store's needsSync is cleared and AI is no
               // longer limited, only while the AI period is still valid.
               if (!TextUtils.isEmpty(aiEndDayText)) {
                  CategoryStore store = CategoryStore.getInstance();
                  store.setAiLimited(false);
                  Database database = Database.getInstance();
                  DatabaseLock lock = database.lock;
                  // The lock covers only the update, and the finally block releases it even when
                  // the query throws.
                  lock.lock();
                  try {
                      database.query("UPDATE ai SET need_sync = 2 WHERE need_sync = 3", null);
                  } finally {
                      lock.unlock();
                  }
                  // needsSync is cleared only after the update has run.
                  store.needsSync = false;
               }

               String statusText = (String) result.get("status");
               // A missing or non-numeric status stays 0 and so takes the trial path; statuses
               // other than 0, 1 and 2 update no subscription.
               int status = 0;
               try {
                  status = Integer.parseInt(statusText);
               } catch (Exception ignored) {
               }

               if (status == 0) {
                  String trialText = (String) result.get("trial");
                  int trial = 0;
                  try {
                     trial = Integer.parseInt(trialText);
                  } catch (Exception ignored) {
                  }

                  // A missing or unparsable trial count is passed as "0".
                  UserAccount.getInstance().updateSubscription("trial", String.valueOf(trial), aiEndDayText);
               } else if (status == 1) {
                  long endAt = Database.toLong((String) result.get("end_at"));
                  // end_at is converted with the same day format as the AI end date.
                  String endDay = format.format(new Date(endAt * 1000L));
                  UserAccount.getInstance().updateSubscription("subscriped", endDay, aiEndDayText);
               } else if (status == 2) {
                  long endAt = Database.toLong((String) result.get("end_at"));
                  String endDay = format.format(new Date(endAt * 1000L));
                  UserAccount.getInstance().updateSubscription("expired", endDay, aiEndDayText);
               }
            }

            // Both paused flags are reset whether or not the call succeeded.
            scheduler.trashPaused = false;
            scheduler.lockedPaused = false;
            return;
         }
         case 2: {
            SyncScheduler scheduler = this.scheduler;
            if (success) {
               scheduler.syncUsername = false;
               String name = (String) result.get("name");
               // Each putSetting call here passes the value first and the setting name second; "0"
               // under sync_username clears the pending flag in storage as well as in memory.
               Database.getInstance().putSetting("0", "sync_username");
               if (name != null) {
                  UserAccount account = UserAccount.getInstance();
                  // The name is stored and posted only while the account has a token; otherwise
                  // only the sync flag is cleared.
                  if (!TextUtils.isEmpty(account.token)) {
                     Database.getInstance().putSetting(name, "name");
                     account.name = name;
                     // EventPoster(10) runs on the "main" executor after the new name is stored.
                     ExecutorUtil.execute("main", new EventPoster(10));
                  }
               }
            }

            scheduler.usernameSyncing = false;
            return;
         }
         case 3: {
            SyncScheduler scheduler = this.scheduler;
            if (success) {
               scheduler.syncAvatar = false;
               Database.getInstance().putSetting("0", "sync_avatar");
               String avatar = (String) result.get("avatar");
               // A value rejected by isNullString leaves the avatar untouched, though the sync
               // flag above is already cleared.
               if (!HttpRequest.isNullString(avatar)) {
                  UserAccount account = UserAccount.getInstance();
                  if (!TextUtils.isEmpty(account.token)) {
                     // Drop the cached file of the previous avatar
                     if ((avatar == null || !avatar.equals(account.avatarUrl)) && !TextUtils.isEmpty(account.avatarUrl)) {
                        String oldUrl = account.avatarUrl;
                        String oldFileName = DisplayUtils.cacheFileName(oldUrl == null ? "" : oldUrl);
                        FileCache.getInstance().deleteFile(oldFileName);
                     }

                     Database.getInstance().putSetting(avatar != null ? avatar : "", "avatar_url");
                     account.avatarUrl = (avatar != null ? avatar : "").replace("http://", "https://");
                     account.loadAvatar();
                  }
               }
            }

            scheduler.avatarSyncing = false;
            return;
         }
         case 4: {
            SyncScheduler scheduler = this.scheduler;
            if (success) {
               scheduler.syncSettings = false;
               Database.getInstance().putSetting("0", "sync_settings");
               if (result != null) {
                  String footer = (String) result.get("footer");
                  String readingSpeedText = (String) result.get("readingspeed");
                  String imageSize = (String) result.get("image_size");
                  // The empty-string test is separate from isNullString, so an empty footer is
                  // applied whatever isNullString says of it.
                  if ("".equals(footer) || !HttpRequest.isNullString(footer)) {
                     DisplaySettings.getInstance().setCustomFooter(footer);
                  }

                  if (!HttpRequest.isNullString(readingSpeedText)) {
                     DisplaySettings settings = DisplaySettings.getInstance();
                     int readingSpeed = 0;
                     try {
                        // Here an unparsable speed is still set, as 0; the default branch instead
                        // requires a positive speed that differs from the current one.
                        readingSpeed = Integer.parseInt(readingSpeedText);
                     } catch (Exception ignored) {
                     }

                     settings.setReadingSpeed(readingSpeed);
                  }

                  if (!HttpRequest.isNullString(imageSize)) {
                     DisplaySettings.getInstance().setImageSize(imageSize);
                  }
               }
            }

            scheduler.settingsSyncing = false;
            return;
         }
         case 5: {
            SyncScheduler scheduler = this.scheduler;
            if (success) {
               String validityPeriod = (String) result.get("validity_period");
               int seconds = 0;
               try {
                  // A missing or invalid validity_period stores 0 seconds, both in the scheduler
                  // and under token_seconds.
                  seconds = Integer.parseInt(validityPeriod);
               } catch (Exception ignored) {
               }

               scheduler.tokenSeconds = seconds;
               Database.getInstance().putSetting(String.valueOf(scheduler.tokenSeconds), "token_seconds");
            }
            return;
         }
         case 6: {
            SyncScheduler scheduler = this.scheduler;
            if (success) {
               String token = (String) result.get("token");
               // After login with the returned token the stored validity is reset to 0 in memory
               // and in storage.
               UserAccount.getInstance().login(token, null);
               scheduler.tokenSeconds = 0;
               Database.getInstance().putSetting("0", "token_seconds");
            }
            return;
         }
         case 7: {
            SyncScheduler scheduler = this.scheduler;
            if (success) {
               String countText = (String) result.get("count");
               int count = 0;
               try {
                  // A missing or invalid count sets burstCount to 0.
                  count = Integer.parseInt(countText);
               } catch (Exception ignored) {
               }

               scheduler.burstCount = count;
               String timeText = (String) result.get("time");
               int time = 0;
               try {
                  time = Integer.parseInt(timeText);
               } catch (Exception ignored) {
               }

               // Integer division drops the remainder: time 90000 gives 90 and 1500 gives 1, while
               // anything below 1000 gives 0.
               scheduler.refreshIntervalSeconds = time / 1000;
            }
            return;
         }
         default: {
            SyncScheduler scheduler = this.scheduler;
            if (success) {
               // The attachment time is recorded on success before the map is read, even when
               // result is null.
               scheduler.lastAttachmentTime = SyncScheduler.nowSeconds();
               if (result != null) {
                  String footer = (String) result.get("footer");
                  if ("".equals(footer) || !HttpRequest.isNullString(footer)) {
                     DisplaySettings.getInstance().setCustomFooter(footer);
                  }

                  String readingSpeedText = (String) result.get("readingspeed");
                  int readingSpeed = 0;
                  try {
                     readingSpeed = Integer.parseInt(readingSpeedText);
                  } catch (Exception ignored) {
                  }

                  // Only a positive speed that differs from the current setting is applied, so 0
                  // or a repeated value changes nothing.
                  if (readingSpeed > 0 && readingSpeed != DisplaySettings.getInstance().readingSpeed) {
                     DisplaySettings.getInstance().setReadingSpeed(readingSpeed);
                  }

                  String imageSize = (String) result.get("image_size");
                  if (!HttpRequest.isNullString(imageSize)) {
                     DisplaySettings.getInstance().setImageSize(imageSize);
                  }
               }
            }

            // Both fetch flags are reset whether or not the call succeeded.
            scheduler.fetchingSheets = false;
            scheduler.fetchingGroups = false;
            return;
         }
      }
   }

   /**
    * hasMoreItems is set before refreshItems runs; pendingDeletes is cleared even on failure.
    */
   public void onItemsLoaded(boolean success, boolean hasMore, ArrayList items) {
      SyncScheduler scheduler = this.scheduler;
      if (success) {
         UserAccount.getInstance().hasMoreItems = hasMore;
         UserAccount.getInstance().refreshItems(items);
      }

      scheduler.pendingDeletes = false;
   }

   /**
    * Parses the queued tasks and finished results, rewrites the latest assistant message of each
    * result, reconciles them with the ai table in one transaction, then reports updated and
    * missing keys to CategoryStore. Failure or an empty map skips all of that, but ApiScheduleTask
    * is still scheduled.
    */
   public void onAiChatsLoaded(boolean success, HashMap result) {
      if (success && result != null && !result.isEmpty()) {
         ArrayList queue = (ArrayList) result.get("queue");
         ArrayList results = (ArrayList) result.get("result");
         ArrayList queuedNotes;
         if (queue != null && !queue.isEmpty()) {
            queuedNotes = new ArrayList<>();
            for (Object entry : queue) {
               // Each queue entry holds its task as a JSON string; entries whose JSON does not
               // parse, or that lack key, type or parsed messages, are skipped.
               String task = (String) ((HashMap) entry).get("task");
               if (!TextUtils.isEmpty(task)) {
                  HashMap taskMap = null;
                  try {
                     taskMap = ApiClient.parseStringMap(new JSONObject(task));
                  } catch (Exception ignored) {
                  }

                  if (taskMap != null) {
                     String key = (String) taskMap.get("key");
                     String type = (String) taskMap.get("type");
                     ArrayList messages = CategoryStore.parseMessages((String) taskMap.get("messages"));
                     if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(type) && messages != null) {
                        queuedNotes.add(new Note(key, messages, type, false, false, false));
                     }
                  }
               }
            }
         } else {
            // queuedNotes is null when the queue is absent or empty; the transaction below checks
            // for that.
            queuedNotes = null;
         }

         ArrayList resultNotes;
         if (results != null && !results.isEmpty()) {
            resultNotes = new ArrayList<>();
            for (Object entry : results) {
               HashMap item = (HashMap) entry;
               String key = (String) item.get("key");
               String type = (String) item.get("type");
               ArrayList parsedMessages = CategoryStore.parseMessages((String) item.get("messages"));
               // The copy is a new list over the same ChatMessage objects, so setting content
               // below changes the messages themselves.
               ArrayList messages = new ArrayList<>(parsedMessages);

               // Only the latest assistant message is rewritten
               for (int index = messages.size() - 1; index >= 0; index--) {
                  ChatMessage message = (ChatMessage) messages.get(index);
                  // The loop walks from the end and stops after the first assistant message it
                  // finds; earlier messages are left as they are.
                  if (!message.role.equals("assistant")) {
                     continue;
                  }

                  String content = message.content;
                  // Content equal to or containing any of the four markers is replaced by a fixed
                  // placeholder before any other handling.
                  if (content != null && (content.equals("political_sensitivity") || content.equals("injection")
                        || content.contains("\u653f\u6cbb\u654f\u611f")
                        || content.contains("politically sensitive"))) {
                     content = "~~2131755065~~";
                  }

                  // For ext_node results the content is JSON whose item list becomes
                  // newline-joined text; if no list is found, the fixed default text stays.
                  if ("ext_node".equals(type)) {
                     HashMap contentMap = null;
                     try {
                        contentMap = ApiClient.parseStringMap(new JSONObject(content));
                     } catch (Exception ignored) {
                     }

                     String text = "- 2131755065";
                     if (contentMap != null) {
                        // The first key is preferred and the second used only when it is empty;
                        // items ["a","b"] become "a\nb".
                        String itemsJson = (String) contentMap.get("newly-generated result items");
                        if (TextUtils.isEmpty(itemsJson)) {
                           itemsJson = (String) contentMap.get("sub-items");
                           if (TextUtils.isEmpty(itemsJson)) {
                              itemsJson = "";
                           }
                        }

                        if (!TextUtils.isEmpty(itemsJson)) {
                           ArrayList lines = DisplayUtils.parseJsonArray(itemsJson);
                           if (lines != null && !lines.isEmpty()) {
                              StringBuilder builder = new StringBuilder();
                              for (Object line : lines) {
                                 if (builder.length() > 0) {
                                    builder.append("\n");
                                 }
                                 builder.append((String) line);
                              }
                              text = builder.toString();
                           }
                        }
                     } else if (content.contains("\"newly-generated result items\"")) {
                        // Not valid JSON: pick out the first array after the items label
                        int labelIndex = content.indexOf("\"newly-generated result items\"");
                        // Worked example: a tail of the label followed by : ["x","y"] } yields the
                        // slice from [ to the first ] after it, and close++ makes the slice
                        // include that bracket, giving the whole array.
                        if (labelIndex != -1) {
                           String tail = content.substring(labelIndex);
                           int open = tail.indexOf("[");
                           int close = tail.indexOf("]", open);
                           if (open != -1 && close != -1 && close > open) {
                              close++;
                              ArrayList lines = DisplayUtils.parseJsonArray(tail.substring(open, close));
                              // Unlike the parsed branch, an empty array here yields an empty text
                              // rather than the default.
                              if (lines != null) {
                                 StringBuilder builder = new StringBuilder();
                                 for (Object line : lines) {
                                    if (builder.length() > 0) {
                                       builder.append("\n");
                                    }
                                    builder.append((String) line);
                                 }
                                 text = builder.toString();
                              }
                           }
                        }
                     }

                     content = text;
                  }

                  // The converter fills converted with its output, and only the first entry is
                  // kept, trimmed at both ends.
                  MarkdownConverter converter = new MarkdownConverter();
                  new ArrayList<>();
                  ArrayList converted = new ArrayList<>();
                  String trimmed;
                  if (!TextUtils.isEmpty(content)) {
                     converter.convert(content, converted);
                     if (!converted.isEmpty()) {
                        String first = (String) converted.get(0);
                        int end = first.length();
                        int begin;
                        int codePoint;
                        // Both loops step by code points, so a surrogate pair is never split; "
                        // hi \n" gives "hi", and an all-whitespace entry gives "".
                        for (begin = 0; begin < end; begin += Character.charCount(codePoint)) {
                           codePoint = first.codePointAt(begin);
                           if (!Character.isWhitespace(codePoint)) {
                              break;
                           }
                        }

                        int codePointBefore;
                        for (; end > begin; end -= Character.charCount(codePointBefore)) {
                           codePointBefore = Character.codePointBefore(first, end);
                           if (!Character.isWhitespace(codePointBefore)) {
                              break;
                           }
                        }

                        trimmed = first.substring(begin, end);
                     } else {
                        trimmed = "";
                     }
                  } else {
                     trimmed = "";
                  }

                  message.content = trimmed;
                  // Only one message per result is rewritten.
                  break;
               }

               // Results without key or type are dropped after their message has already been
               // rewritten.
               if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(type)) {
                  resultNotes.add(new Note(key, messages, type, false, false, false));
               }
            }
         } else {
            resultNotes = null;
         }

         Database database = Database.getInstance();
         ArrayList updatedKeys = new ArrayList<>();
         ArrayList missingKeys = new ArrayList<>();
         HashSet seenKeys = new HashSet<>();
         // Any Throwable rolls the transaction back with endTransaction(false) and is rethrown;
         // the commit happens only after the try completes.
         database.beginTransaction();
         try {
            if (resultNotes != null && !resultNotes.isEmpty()) {
               for (Object entry : resultNotes) {
                  Note note = (Note) entry;
                  ArrayList messages = note.messages;
                  String key = note.key;
                  String serialized;
                  // An empty or null message list is stored as "".
                  if (messages != null && !messages.isEmpty()) {
                     serialized = CategoryStore.serializeMessages(note.messages);
                  } else {
                     serialized = "";
                  }

                  ArrayList rows = database.query("SELECT need_sync FROM " + "ai" + " WHERE key = ?", new String[]{key});
                  // An existing row is overwritten and reported only when need_sync is above 0, so
                  // a row with need_sync 0 is left as it is; a key with no row is inserted with
                  // need_sync 0 and timestamp 0.
                  if (!rows.isEmpty()) {
                     String needSyncText = (String) ((ArrayList) rows.get(0)).get(0);
                     int needSync = 0;
                     try {
                        needSync = Integer.parseInt(needSyncText);
                     } catch (Exception ignored) {
                     }

                     if (needSync > 0) {
                        database.query("UPDATE " + "ai" + " SET need_sync = 0, msg = ? WHERE key = ?",
                              new String[]{serialized, key});
                        updatedKeys.add(key);
                     }
                  } else {
                     database.query("INSERT INTO " + "ai" + " (key, need_sync, msg, timestamp) values(?, 0, ?, 0)",
                           new String[]{key, serialized});
                     updatedKeys.add(key);
                  }

                  // Every result key is marked seen, whether or not its row changed, so none of
                  // them is marked missing below.
                  seenKeys.add(key);
               }
            }

            // Queued keys count as seen too, so a task still waiting on the server keeps its local
            // row.
            if (queuedNotes != null && !queuedNotes.isEmpty()) {
               for (Object entry : queuedNotes) {
                  seenKeys.add(((Note) entry).key);
               }
            }

            // Mark local rows the server no longer knows about
            long now = new Date().getTime();
            // Rows already at -3 are excluded, so a key is reported as missing only once; the
            // cutoff now is in milliseconds.
            ArrayList rows = database.query("SELECT key FROM " + "ai" + " WHERE need_sync > -3 and timestamp <= ?",
                  new String[]{String.valueOf(now)});
            if (!rows.isEmpty()) {
               for (Object row : rows) {
                  String key = (String) ((ArrayList) row).get(0);
                  if (!seenKeys.contains(key)) {
                     database.query("UPDATE " + "ai" + " set need_sync = -3 WHERE key = ?", new String[]{key});
                     missingKeys.add(key);
                  }
               }
            }
         } catch (Throwable e) {
            database.endTransaction(false);
            throw e;
         }

         // The commit comes before CategoryStore is told of the changes.
         database.endTransaction(true);
         HashMap changes = new HashMap<>();
         changes.put("updated", updatedKeys);
         changes.put("not_exists", missingKeys);
         ArrayList updated = (ArrayList) changes.get("updated");
         ArrayList notExists = (ArrayList) changes.get("not_exists");
         CategoryStore.getInstance().onSynced(updated, notExists);
      }

      // Runs after every call, including failures and empty results.
      ExecutorUtil.execute("main", new ApiScheduleTask(this.scheduler, 1));
   }
}
