/*
 * Keeps an on-disk staging area and an in-memory queue of recorded audio awaiting upload. It
 * uploads that queue in an endless background loop. load fills the queue from staged files, and
 * put writes new recordings to disk and enqueues them. pipe starts a loop that, every ten seconds,
 * uploads each queued item whose AID matches the current session over the app's API. On success it
 * deletes the item's file and drops it from the queue. The loop reports progress to the optional
 * plugin bridge, and get exposes the active and queued items to the JS side.
 */
package com.valrenix.lsccqa;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class Uploader {
    /**
     * Marks staged files. load only picks up names ending in this suffix, compared
     * case-insensitively.
     */
    public static final String uploadAudioFileExt = ".upload.wav";

    /**
     * Thread-safe, because put adds to it from executor threads while the pipe loop snapshots and
     * removes entries.
     */
    private final ConcurrentLinkedDeque<UploadAudio> queue = new ConcurrentLinkedDeque<>();
    private final Handler mainHandler;
    /**
     * Milliseconds between upload rounds, and also the wait before retrying when no valid auth
     * header exists yet.
     */
    private final int delays = 10000;
    /**
     * Set once by pipe and never cleared, so at most one upload loop ever runs.
     */
    private final AtomicBoolean piping = new AtomicBoolean();
    /**
     * Holds the item currently being processed by the loop, or null between rounds. get reads it
     * to flag the active upload.
     */
    private final AtomicReference<UploadAudio> uploading = new AtomicReference<>(null);
    private final AtomicReference<PojoPluginBridge> refPlugin = new AtomicReference<>(null);
    /**
     * Null until load runs, and put depends on it.
     */
    private File storagePath;

    public final String eventUploading = "uploading";
    public final String eventUploaded = "uploaded";

    private class UploadAudio {
        long aid, beginMs, endMs;
        String id, no, clueID, filepath;
        byte[] filedata;

        private JSObject toJSObject(boolean uploading) {
            return new JSObject().put("id", id)
                    .put("aid", aid)
                    .put("clueID", clueID)
                    .put("no", no)
                    .put("beginMs", beginMs)
                    .put("filepath", filepath)
                    .put("uploading", uploading);
        }

        /**
         * Recovers the upload fields from a staged file name. For example,
         * 123_1000_2000_NO1_C9_F1.upload.wav is split into aid=123, beginMs=1000, endMs=2000,
         * no=NO1, clueID=C9 and id=F1. The id and no fields are read before the try block, so too
         * few parts throws out of the constructor.
         */
        public UploadAudio(File file) {
            String filename = file.getName();
            String fname = filename.substring(0, filename.length() - uploadAudioFileExt.length());
            String[] items = fname.split("_");
            this.id = items[5];
            this.no = items[3];
            this.clueID = "0";
            this.beginMs = 0;
            this.endMs = 0;
            // The numeric fields are parsed in order. If one fails, every later field keeps its
            // default: clueID stays "0" and the times stay 0, and if aid is the field that fails
            // it stays 0, which makes isAvailable false.
            try {
                aid = Long.parseLong(items[0]);
                clueID = items[4];
                this.beginMs = Long.parseLong(items[1]);
                this.endMs = Long.parseLong(items[2]);
            } catch (Exception ex) {
            }
            this.filepath = file.getAbsolutePath();
            // The whole file is loaded into memory. On any read error filedata becomes null, and
            // the item then fails isAvailable.
            try (FileInputStream stream = new FileInputStream(file)) {
                this.filedata = new byte[(int) file.length()];
                stream.read(this.filedata);
            } catch (Exception ex) {
                this.filedata = null;
            }
        }

        public UploadAudio(BLEDevices.Dial audio, String filename, byte[] data) {
            aid = audio.aid;
            id = audio.id;
            no = audio.no;
            clueID = audio.clueID;
            beginMs = audio.beginMs;
            endMs = audio.endMs;
            filepath = filename;
            filedata = data;
        }

        public boolean isAvailable() {
            var dsz = filedata != null ? filedata.length : 0;
            Log.d("上传文件", "Upload: aid=" + aid + " id=" + id + ", no=" + no + ", filepath=" + filepath + ", filedata=" + dsz);
            // Requires a positive aid, non-empty id, no and filepath, and at least one byte of
            // data. Note that it logs on every call.
            return aid > 0 && id != null && !id.isEmpty() && no != null && !no.isEmpty() && filepath != null && !filepath.isEmpty() && filedata != null && filedata.length > 0;
        }
    }

    public Uploader(AppCompatActivity activity) {
        // Uses the main looper so that delayed rounds are scheduled there. Each round then moves
        // straight back onto the executor.
        mainHandler = new Handler(activity.getMainLooper());
    }

    public void setPlugin(PojoPluginBridge plugin) {
        refPlugin.set(plugin);
    }

    /**
     * The active item comes first with uploading=true, followed by every queued item. Because an
     * item leaves the queue only after it uploads successfully, the active item also appears again
     * in the queued part.
     */
    public JSArray get() {
        var arr = new JSArray();
        var tasks = queue.toArray(new UploadAudio[0]);
        var active = uploading.get();
        if (active != null) {
            arr.put(active.toJSObject(true));
        }
        for (var task : tasks) {
            arr.put(task.toJSObject(false));
        }
        return arr;
    }

    public void put(BLEDevices.Dial audio, byte[] data) {
        // Throws if load has not set storagePath yet.
        var filepath = storagePath.getAbsolutePath() + "/" + audio.filename;
        Log.d("语音上传", "写入本地暂存文件，filepath=" + filepath + "，size=" + data.length);
        // The write and the enqueue run on a pool thread. The item is queued even when the disk
        // write fails, using the in-memory bytes, but a failed write leaves no staged file to
        // reload later.
        Utils.async.execute(() -> {
            try (var stream = new BufferedOutputStream(new FileOutputStream(filepath))) {
                stream.write(data);
            } catch (Exception ex) {
                Log.d("语音上传", "写入本地暂存文件发生错误，filepath=" + filepath, ex);
            }
            Log.d("语音上传", "已置入上传队列，filepath=" + filepath);
            queue.add(new UploadAudio(audio, filepath, data));
        });
    }

    public void load(Context context) {
        this.storagePath = new File(context.getExternalFilesDir(null).getAbsolutePath());
        // Returns only files whose lower-cased name ends with the suffix.
        var files = this.storagePath.listFiles((dir, filename) -> {
            return filename.toLowerCase().endsWith(uploadAudioFileExt);
        });
        var dials = new ArrayList<UploadAudio>();
        for (var file : files) {
            try {
                // 文件名按顺序解析以下字段，使用 _ 分隔：
                // 1.录音设备AID(String)
                // 2.录音开始时间戳(String, Milliseconds)
                // 3.录音结束时间戳(String, Milliseconds)
                // 4.业务参考号(String, NO)
                // 5.CQA线索单款ID(String, ClueID)
                // 6.录音文件ID(String)
                var filename = file.getName();
                // This split includes the extension, so the sixth part is the id plus the suffix.
                // The check only ensures there are six non-empty parts before the constructor
                // re-parses the name without the extension.
                var items = filename.split("_");
                if (items.length < 6 || items[0].isEmpty() || items[1].isEmpty() || items[2].isEmpty() || items[3].isEmpty()
                        || items[4].isEmpty() || items[5].isEmpty()) {
                    Log.d("语音上传", "忽略加载无效文件，filename=" + file.getName());
                    continue;
                }
                var dial = new UploadAudio(file);
                if (dial.isAvailable()) {
                    dials.add(dial);
                } else {
                    Log.d("语音上传", "忽略加载无效文件，filename=" + file.getName());
                }
            } catch (Exception ex) {
                Log.d("语音上传", "加载文件时解析文件名发生错误，filename=" + file.getName(), ex);
            }
        }
        // Replaces the queue's whole contents, so anything put before this call is discarded from
        // memory.
        queue.clear();
        for (var dial : dials) {
            queue.add(dial);
        }
        Log.d("语音上传", "已加载待上传文件，dir=" + storagePath + "，files=" + dials.size());
    }

    private void pipeWork() {
        Utils.async.execute(() -> {
            // Read fresh every round, so a session change takes effect on the next pass.
            var current_aid = LSApp.getSessionAID();
            var current_hatp = LSApp.getSessionHATP();
            if (current_hatp == null || !current_hatp.startsWith("HATP ")) {
                // 如果没有获取得有效的身份验证信息，推迟处理
                Log.d("语音上传", "检测到空的身份验证信息，推迟到下一轮处理");
                mainHandler.postDelayed(() -> pipeWork(), delays);
                return;
            }
            // Works on a snapshot. Items added during the round wait for the next one.
            var tasks = queue.toArray(new UploadAudio[0]);
            for (var task : tasks) {
                uploading.set(task);
                var plugin = refPlugin.get();
                // Stays empty unless the upload attempt returns a non-success status or throws.
                var error = "";
                // Items for a different AID stay queued untouched and are retried every round, but
                // they still emit an uploaded event.
                if (task.isAvailable() && task.aid == current_aid) {
                    var success = false;
                    Log.d("语音上传", "准备上传 " + task.filepath + "，size=" + task.filedata.length);
                    if (plugin != null) {
                        plugin.bridgeEvent(eventUploading, new JSObject().put("id", task.id));
                    }
                    var postbody = RequestBody.create(MediaType.parse("application/octet-stream"), task.filedata);
                    try {
                        // Runs a synchronous call on this pool thread. The auth header, clue ID,
                        // business number, start time and path go with the raw bytes.
                        var response = LSApp.apis.uploadDial(current_hatp, task.clueID, task.no, task.beginMs, task.filepath, postbody).execute();
                        if (response.isSuccessful()) {
                            success = true;
                            try {
                                var f = new File(task.filepath);
                                f.delete();
                                Log.d("语音上传", "已上传并已删除本地暂存文件 " + task.filepath);
                            } catch (Exception ex) {
                                Log.d("语音上传", "删除已完成的上传语音文件 " + task.filepath + " 发生错误", ex);
                            }
                        } else {
                            // An HTTP failure records its status code. An exception records its
                            // localized message instead. In both cases the item stays queued for
                            // the next round.
                            error = Integer.toString(response.code());
                            Log.d("语音上传", "上传 " + task.filepath + " 失败，status=" + response.code() + "，message=" + response.message());
                        }
                    } catch (Exception ex) {
                        error = ex.getLocalizedMessage();
                        Log.d("语音上传", "上传 " + task.filepath + " 发生错误", ex);
                    }
                    if (success) {
                        try {
                            queue.remove(task);
                        } catch (Exception ex) { /* 忽略任何异常 */}
                    }
                } else {
                    Log.d("语音上传", "忽略无效的上传文件，filepath=" + task.filepath);
                }
                // Fires for every item in the snapshot, whether it succeeded, failed or was
                // skipped.
                if (plugin != null) {
                    plugin.bridgeEvent(eventUploaded, new JSObject().put("id", task.id).put("error", error));
                }
            }
            uploading.set(null);
            // Always reschedules, so once started the loop repeats every ten seconds for as long
            // as the process lives.
            mainHandler.postDelayed(() -> pipeWork(), delays);
        });
    }

    public void pipe() {
        // Only the first call starts the loop. Every later call does nothing.
        if (piping.compareAndSet(false, true)) {
            pipeWork();
        }
    }
}
