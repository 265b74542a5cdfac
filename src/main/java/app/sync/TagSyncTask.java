/*
 * Applies tag data from two maps to the local database, called left and right here. Modes 0 and 1
 * pass both maps to mergeRecords. Every other mode reconciles tag order: it parses the
 * tag_local_ids lists from both maps and works only when left carries order_usn and both lists
 * cover the same tags. Under the database lock it then walks the local tags in display order,
 * adjusting each tag's rank, need_sync and dirty_fields. Finally it stores left's order_usn as
 * tag_order_usn.
 */
package app.sync;

import java.util.ArrayList;
import java.util.HashMap;


public final class TagSyncTask implements Runnable {
    public final int mode;
    public final HashMap leftValues;
    public final HashMap rightValues;

    public TagSyncTask(HashMap leftValues, HashMap rightValues, int mode) {
        this.mode = mode;
        this.leftValues = leftValues;
        this.rightValues = rightValues;
    }

    @Override
    public final void run() {
        switch(this.mode) {
            case 0: {
                HashMap right = this.rightValues;
                Database.getInstance().mergeRecords(this.leftValues, right);
                return;
            }
            case 1: {
                HashMap right = this.rightValues;
                Database.getInstance().mergeRecords(this.leftValues, right);
                return;
            }
            default: {
                Database database = Database.getInstance();
                DatabaseLock lock = database.lock;
                HashMap left = this.leftValues;
                ArrayList localIds = Database.parseIdList(((String)left.get("tag_local_ids")));
                HashMap right = this.rightValues;
                ArrayList remoteIds = Database.parseIdList(((String)right.get("tag_local_ids")));
                // An empty parse from anything other than the literal "[]" (including a null
                // value) is treated as unreadable, and the task stops without changes. The &&
                // operators bind before ||, so either side failing is enough.
                if(localIds.isEmpty() && !"[]".equals(((String)left.get("tag_local_ids"))) || (remoteIds.isEmpty() && !"[]".equals(((String)right.get("tag_local_ids"))))) {
                    return;
                }

                if(left.containsKey("order_usn")) {
                    HashMap localOrder = Database.buildRankMap(localIds);
                    HashMap remoteOrder = Database.buildRankMap(remoteIds);
                    // Order is applied only when both rank maps exist and name exactly the same
                    // tags. Otherwise nothing is written, and tag_order_usn is not updated either.
                    if(localOrder == null || remoteOrder == null || !localOrder.keySet().equals(remoteOrder.keySet())) {
                        return;
                    }

                    lock.lock();
                    try {
                        // Rows with need_sync below 0 are left out. Ties in rank are ordered by
                        // create_time and then guid, so the order, and so position, is stable.
                        ArrayList rows = database.executeQuery("SELECT guid, rank, need_sync, dirty_fields FROM tags where need_sync >= 0 order by rank, create_time, guid", null);
                        int size = rows.size();
                        int position = 0;
                        // position is the row's index in the full local order, counting tags that
                        // are skipped below as well.
                        for(int index = 0; index < size; ++index) {
                            ArrayList row = (ArrayList)rows.get(index);
                            String tagGuid = (String)row.get(0);
                            Integer localRank = (Integer)localOrder.get(tagGuid);
                            // A tag not in the left list keeps its row unchanged but still
                            // advances position.
                            if(localRank == null) {
                                ++position;
                                continue;
                            }

                            String rankText = (String)row.get(1);
                            // Unparseable rank, need_sync or dirty_fields values count as 0.
                            int rank = 0;
                            try {
                                rank = Integer.parseInt(rankText);
                            }
                            catch(Exception ignored) {
                            }

                            String needSyncText = (String)row.get(2);
                            int needSync = 0;
                            try {
                                needSync = Integer.parseInt(needSyncText);
                            }
                            catch(Exception ignored) {
                            }

                            String dirtyText = (String)row.get(3);
                            int dirtyFields = 0;
                            try {
                                dirtyFields = Integer.parseInt(dirtyText);
                            }
                            catch(Exception ignored) {
                            }

                            // A row with need_sync 1 and dirty_fields 0 is treated as 7, with all
                            // three flag bits set, so every field stays pending. For example,
                            // need_sync 1 with dirty 0 gives newDirtyFields 7.
                            int newDirtyFields = needSync == 1 && dirtyFields == 0 ? 7 : dirtyFields;
                            int newRank = localRank;
                            // Bit 4 of dirty_fields marks a pending rank change
                            if((newDirtyFields & 4) != 0) {
                                Integer remoteRank = (Integer)remoteOrder.get(tagGuid);
                                // The rank flag is cleared only when the remote rank equals the
                                // local one and the tag already sits at that position. Example:
                                // position 2 with local and remote both 2 clears the flag and
                                // keeps rank 2. In any other case the stored rank is kept, so the
                                // pending local rank is not overwritten.
                                if(remoteRank != null && position == remoteRank.intValue() && localRank.equals(remoteRank)) {
                                    newDirtyFields &= ~4;
                                }
                                else {
                                    newRank = rank;
                                }
                            }

                            // need_sync 1 drops to 0 only once no dirty bits remain. Example:
                            // need_sync 1 with dirty 4, once cleared to 0, becomes 0. Any other
                            // need_sync value is kept as it is.
                            int newNeedSync = 1;
                            if(needSync == 1) {
                                if(newDirtyFields == 0) {
                                    newNeedSync = 0;
                                }
                            }
                            else {
                                newNeedSync = needSync;
                            }

                            // Writes only rows where something changed.
                            if(rank != newRank || needSync != newNeedSync || dirtyFields != newDirtyFields) {
                                String sql = "UPDATE " + "tags" + " set rank = ?, need_sync = ?, dirty_fields = ? where guid = ?";
                                database.executeUpdate(sql, new String[]{String.valueOf(newRank), String.valueOf(newNeedSync), String.valueOf(newDirtyFields), tagGuid});
                            }

                            ++position;
                        }

                        String orderUsnText = (String)left.get("order_usn");
                        int orderUsn = 0;
                        try {
                            orderUsn = Integer.parseInt(orderUsnText);
                        }
                        catch(Exception ignored) {
                        }

                        // A missing, unparseable or negative order_usn is stored as 0.
                        database.setValue(String.valueOf(Math.max(0, orderUsn)), "tag_order_usn");
                    }
                    finally {
                        lock.unlock();
                    }
                }

                return;
            }
        }
    }
}
