/*
 * Runs one deferred operation for a single guid. The action code chosen at construction picks the
 * operation: an event post, a sync-flag change in the sheets or attachments tables, a record
 * update or refresh, an attachment insert dispatch, or a server delete. Each operation that runs
 * its own SQL here holds the database lock for the whole step, so a read and its dependent update
 * happen without another locked writer in between. Several codes share the same work: 1 and 11,
 * and 6, 9 and 10.
 */
package app.sync;

import java.util.ArrayList;

import app.api.ApiClient;
import app.apiclient.StringUtils;
import app.events.SheetChangedEvent;
import org.greenrobot.eventbus.EventBus;

public final class SyncTask implements Runnable {
    public final int action;
    public final String guid;

    public SyncTask(String guid, int action) {
        this.action = action;
        this.guid = guid;
    }

    @Override
    public final void run() {
        switch(this.action) {
            case 0: {
                // Posts to the default EventBus, so subscribers to SheetChangedEvent are notified
                // with this guid.
                EventBus.getDefault().post(new SheetChangedEvent(this.guid));
                return;
            }
            case 1: {
                String sheetGuid = this.guid;
                Database database = Database.getInstance();
                DatabaseLock lock = database.lock;
                lock.lock();
                try {
                    // Sets need_sync_content to 4 whatever its current value is. A guid with no
                    // row changes nothing.
                    database.executeQuery("UPDATE sheets set need_sync_content = 4 where guid = ?", new String[]{sheetGuid});
                }
                finally {
                    lock.unlock();
                }

                return;
            }
            case 2: {
                String sheetGuid = this.guid;
                Database database = Database.getInstance();
                DatabaseLock lock = database.lock;
                lock.lock();
                try {
                    // Reads need_sync under the same lock as the update below. A missing row, a
                    // null value or a non-numeric value counts as 0, so nothing is changed.
                    ArrayList rows = database.executeQuery("SELECT need_sync from sheets where guid = ?", new String[]{sheetGuid});
                    int needSync = 0;
                    if(!rows.isEmpty()) {
                        String value = (String)((ArrayList)rows.get(0)).get(0);
                        if(value == null) {
                            value = "";
                        }

                        try {
                            needSync = Integer.parseInt(value);
                        }
                        catch(Exception ignored) {
                        }
                    }

                    // Only a value of 2 moves to 3. Any other value, for example 0 or 1, is left
                    // as it is.
                    if(needSync == 2) {
                        database.executeQuery("UPDATE sheets set need_sync = 3 where guid = ?", new String[]{sheetGuid});
                    }
                }
                finally {
                    lock.unlock();
                }

                return;
            }
            case 3: {
                ApiClient apiClient = ApiClient.getInstance();
                String itemGuid = this.guid;
                androidx.constraintlayout.core.state.AiDeleteCallback callback = new androidx.constraintlayout.core.state.AiDeleteCallback(itemGuid);
                // The delete request is sent only when the user is logged in. Otherwise nothing is
                // sent and the callback is never used.
                if(UserAccount.getInstance().isLoggedIn()) {
                    new app.sync.HttpRequest(StringUtils.concat("ai/delete/", itemGuid), UserAccount.getInstance().getToken(), null, new ResponseDispatcher(apiClient, callback, 9)).requestV1();
                }

                return;
            }
            case 4: {
                String recordGuid = this.guid;
                Database.getInstance().updateRecord(recordGuid);
                return;
            }
            case 5: {
                String recordGuid = this.guid;
                Database.getInstance().refreshRecord(recordGuid);
                return;
            }
            case 6: {
                Database database = Database.getInstance();
                ArrayList guids = new ArrayList();
                guids.add(this.guid);
                // The single guid is wrapped in a one-item list because updateRecords takes a
                // list.
                database.updateRecords(guids);
                return;
            }
            case 7: {
                Database database = Database.getInstance();
                DatabaseLock lock = database.lock;
                lock.lock();
                try {
                    // Matches attachments by key rather than guid and sets need_sync to -3.
                    database.executeQuery("UPDATE attachments set need_sync = -3 WHERE key = ?", new String[]{this.guid});
                }
                finally {
                    lock.unlock();
                }

                return;
            }
            case 8: {
                AttachmentCache.getInstance().dispatchInsert(3, this.guid);
                return;
            }
            case 9: {
                Database database = Database.getInstance();
                ArrayList guids = new ArrayList();
                guids.add(this.guid);
                database.updateRecords(guids);
                return;
            }
            case 10: {
                Database database = Database.getInstance();
                ArrayList guids = new ArrayList();
                guids.add(this.guid);
                database.updateRecords(guids);
                return;
            }
            case 11: {
                String sheetGuid = this.guid;
                Database database = Database.getInstance();
                DatabaseLock lock = database.lock;
                lock.lock();
                try {
                    database.executeQuery("UPDATE sheets set need_sync_content = 4 where guid = ?", new String[]{sheetGuid});
                }
                finally {
                    lock.unlock();
                }

                return;
            }
            // Every code not listed above ends up here, including negative codes. It is the
            // reverse of action 2: a need_sync of 3 goes back to 2, and any other value is left
            // unchanged.
            default: {
                String sheetGuid = this.guid;
                Database database = Database.getInstance();
                DatabaseLock lock = database.lock;
                lock.lock();
                try {
                    ArrayList rows = database.executeQuery("SELECT need_sync from sheets where guid = ?", new String[]{sheetGuid});
                    int needSync = 0;
                    if(!rows.isEmpty()) {
                        String value = (String)((ArrayList)rows.get(0)).get(0);
                        if(value == null) {
                            value = "";
                        }

                        try {
                            needSync = Integer.parseInt(value);
                        }
                        catch(Exception ignored) {
                        }
                    }

                    if(needSync == 3) {
                        database.executeQuery("UPDATE sheets set need_sync = 2 where guid = ?", new String[]{sheetGuid});
                    }
                }
                finally {
                    lock.unlock();
                }

                return;
            }
        }
    }
}
