/*
 * Moves the selected local files behind a progress dialog while a background thread does the work.
 * The constructor builds the entry list with FileUtils.collectSelectedLocal and creates a dialog
 * that only the stop button can close; startTask then shows it and starts the thread. The thread
 * runs processItems, which tries a rename for each file and falls back to copyFile followed by
 * deleting the source. It then sends message 0 to the caller's handler, dismisses the dialog and
 * runs applyResults to update the media database. The stop button sets cancelled, which copyFile
 * checks through checkCancelled after each chunk and processItems checks before each entry.
 * ProgressTracker posts every view update to the main thread.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.veltazo.comicscreen.R;
import app.prefs2.FileEntry;
import app.prefs2.SafFileOps;
import app.archive.FileUtils;
import app.archive.UriUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * 파일 이동/복사 다이얼로그 입니다.
 */
public class FileCopyDialog extends AlertDialog.Builder {
    /** 다이얼로그 객체 */
    AlertDialog dialog;

    /** 현재 작업 중인 파일명 */
    private TextView currentFileText;

    /** 현재 작업 중인 파일 항목 건수 */
    private TextView countText;

    /** 현재 작업 중인 파일 용량 */
    private TextView sizeText;

    /** 상태 표시를 위한 진행 바 */
    private ProgressBar progressBar;

    /** 작업 취소 여부 */
    private volatile boolean cancelled;

    /** 진행 상태 표시 객체 */
    private ProgressTracker tracker = new ProgressTracker();

    /**
     * 파일 이동/복사 다이얼로그 표시
     * @param context 문맥 정보
     */
    public FileCopyDialog(final Context context, String basePath, String curPath, final ArrayList items, final SparseBooleanArray checks, boolean move, final Handler handler) {
        // Because the dialog is not cancelable, back key and outside touches are ignored. The stop
        // button is the only way to end the task early, and it takes effect between chunks, not
        // instantly.
        super(context);

        // 작업 대상 파일 정보 구성
        final ArrayList selected = FileUtils.collectSelectedLocal(curPath, items, checks, move);

        // 대화상자 내부 뷰 초기화
        initView(context);

        // 대쟈상자 설정
        setCancelable(false);

        // 중단 버튼 추가
        setNegativeButton(R.string.act_stop, new DialogInterface.OnClickListener() {
            // The press also dismisses the dialog, as AlertDialog does for Builder buttons. The
            // worker keeps running until it reaches its next cancel check.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelled = true;
            }
        });

        // 대화상자 생성
        dialog = create();

        // 작업 실행
        startTask(context, selected, handler);
    }

    /**
     * 작업 상태를 확인합니다.
     *
     * @param count 복사 중인 바이트 수
     * @throws IOException 작업이 취소되었을 때
     */
    private void checkCancelled(int count) throws IOException {
        // The chunk is counted before the check, so progress includes it even when the copy is
        // then aborted. The thrown IOException lands in copyFile's catch, which removes the
        // partial target.
        tracker.addBytes(count);

        if (cancelled) {    // 작업 취소 상태
            throw new IOException();    // 예외 던지기
        }
    }

    /**
     * 파일 복사 작업을 처리합니다.
     *
     * @param context 문맥 정보
     * @param srcPath 복사할 대상 파일의 경로
     * @param dstPath 복사해서 만들 대상 파일의 경로
     * @throws IOException 파일을 읽거나 쓰는 과정에서 문제가 발생했을 때
     */
    private void copyFile(Context context, String srcPath, String dstPath) throws IOException {
        // There are two paths. The first is a direct channel copy, used when the target is on
        // primary storage or its folder is writable. The second copies through SafFileOps and the
        // content resolver. Either way, a failure deletes what was written and rethrows, so
        // processItems keeps the source.
        File srcFile = new File(srcPath);
        File dstFile = new File(dstPath);

        if (FileUtils.isAccessiblePath(context, dstPath) || FileUtils.isWritableDirectory(dstFile.getParent())) {  // 쓰기 가능 디렉토리 또는 내부 저장소 디렉토리 처리

            FileInputStream inputStream = null;
            FileOutputStream outputStream = null;

            FileChannel srcChannel = null;
            FileChannel dstChannel = null;

            try {
                // 입출력 채널 설정
                inputStream = new FileInputStream(srcFile);
                srcChannel = inputStream.getChannel();

                outputStream = new FileOutputStream(dstFile);
                dstChannel = outputStream.getChannel();

                // 버퍼 할당
                final ByteBuffer buffer = ByteBuffer.allocate(8192);

                // 읽고 쓰기 작업
                while (true) {
                    // read fills the buffer from its position, flip readies the filled part for
                    // write, and clear resets it for the next read. Without clear, the buffer
                    // would stay full and read would keep returning 0.
                    int count = srcChannel.read(buffer);
                    if (count == -1) {  // 파일 끝 도달 상태
                        break;
                    }

                    // 버퍼 처리 위치 조정
                    buffer.flip();

                    // 버퍼에 쓰기 수행
                    dstChannel.write(buffer);

                    // 버퍼 끝 부분 정리
                    buffer.clear();

                    // 복사 작업 중에 중단 버튼이 설정되었는지 확인
                    checkCancelled(count);
                }

            } catch (Exception e) {
                // 실패 시 대상 파일 삭제 후 예외 전달
                dstFile.delete();
                throw e;
            } finally {
                // Channels are closed before their streams. Each close is guarded by a null check
                // because a failure while opening leaves the later objects unset.
                if (srcChannel != null) {
                    srcChannel.close();
                }

                if (dstChannel != null) {
                    dstChannel.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } else {    // SDCARD 등 쓰기 권한 없는 경우 임시 파일로 우회 복사 처리

            FileInputStream inputStream = null;
            OutputStream outputStream = null;

            BufferedInputStream bufferedInputStream = null;
            BufferedOutputStream bufferedOutputStream = null;

            File temp = null;

            boolean rename = false;
            try {
                inputStream = new FileInputStream(srcFile);

                temp = new File(dstPath);

                // 대상 경로에 파일이 있을 경우 중간 임시 파일명으로 지정
                if (dstFile.exists()) {
                    // An existing target is kept until the copy completes. Data goes to a sibling
                    // named with a "_ttmp" suffix, and only after success is the old file deleted
                    // and the temp renamed to the target name.
                    rename = true;
                    temp = new File(dstFile.getPath() + "_ttmp");
                } else {
                    temp = new File(dstFile.getPath());
                }

                SafFileOps ops = new SafFileOps(context, temp.getPath());
                ops.createFile();

                outputStream = context.getContentResolver().openOutputStream(UriUtils.getDocumentUri(temp), "w");

                if (outputStream == null) {
                    throw new IOException();
                }

                bufferedInputStream = new BufferedInputStream(inputStream, 4096);

                bufferedOutputStream = new BufferedOutputStream(outputStream, 4096);

                // Copies 4 KB at a time, checking for a stop after each chunk.
                if (outputStream != null) {
                    byte[] b = new byte[4096];

                    int read;
                    while ((read = bufferedInputStream.read(b)) != -1) {
                        bufferedOutputStream.write(b, 0, read);

                        // 복사 작업 중에 중단 버튼이 설정되었는지 확인
                        checkCancelled(read);
                    }
                }

                // 임시 파일을 이용한 경우 기존 파일 삭제 후 원래의 파일명으로 변경
                if (rename) {
                    // Deleting the original first frees its name. The new name is built from
                    // temp's folder plus the target's file name.
                    SafFileOps ops1 = new SafFileOps(context, dstFile.getPath());
                    ops1.delete();

                    SafFileOps ops2 = new SafFileOps(context, temp.getPath());
                    ops2.renameTo(new File(temp.getParent() + "/" + dstFile.getName()));
                }

            } catch (Exception e) {
                // 실패 시 임시 파일 삭제 후 예외 전달
                SafFileOps ops = new SafFileOps(context, temp.getPath());
                // When no file existed at the target, temp is the target path itself, so the
                // partial target is removed here.
                ops.delete();
                throw e;
            } finally {
                // The buffered output is closed before the raw stream, so its pending bytes are
                // flushed into that stream first.
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }

                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        }
    }

    /**
     * 대화상자를 표시하고 작업 스레드를 시작합니다.
     * @param context 문맥 정보
     * @param selected 작업 대상 파일 정보
     * @param handler 데이터 전송 핸들러
     */
    private void startTask(final Context context, final ArrayList selected, final Handler handler) {
        // 대화상자 표시
        dialog.show();

        // 스래드 생성 및 실행
        Thread thread = new Thread(new Runnable() {
            // The handler receives message 0 before the dialog closes and before applyResults
            // runs, so the caller reacts while the media scan is still in progress.
            @Override
            public void run() {
                // 파일 처리 로직 구현
                processItems(context, selected);

                // 핸들러를 이용하여 이동 결과 통보
                handler.sendEmptyMessage(0);

                // 작업 종료
                dialog.dismiss();

                // 작업 후처리
                applyResults(context, selected);
            }
        });
        thread.start();
    }

    /**
     * 미디어 파일 정보를 갱신합니다.
     * @param context 문맥 정보
     * @param wholeList 작업 대상 파일 정보
     */
    private void applyResults(Context context, ArrayList wholeList) {
        // Runs over every entry after processItems, including after a stop. Folders and selected
        // folders are rescanned at their source path. For files, the old media entry is removed
        // and both paths are scanned, with the scanMediaFile flag true only for the target.
        for (int i = 0; i < wholeList.size(); i++) {
            FileEntry entry = (FileEntry) wholeList.get(i);
            int type = entry.type;

            if (type == 0) {        // Folder

                // 미디어 파일인지 판별하여 데이터베이스에 반영
                FileUtils.scanMediaFile(context, entry.srcPath, false);

            } else if (type == 1) { // File

                // 원본 경로의 미디어 정보 제거
                FileUtils.removeMediaEntry(context, entry.srcPath);

                // 미디어 파일인지 판별하여 데이터베이스에 반영
                FileUtils.scanMediaFile(context, entry.srcPath, false);
                FileUtils.scanMediaFile(context, entry.dstPath, true);

            } else if (type == 2) { // Selected Folder

                // 미디어 파일인지 판별하여 데이터베이스에 반영
                FileUtils.scanMediaFile(context, entry.srcPath, false);

            }
        }
    }

    /**
     * 지정된 파일 이동/복사/삭제 처리를 수행합니다.
     * @param context 문맥 정보
     * @param wholeList 작업 대상 파일 정보
     */
    private void processItems(Context context, ArrayList wholeList) {

        // 전체 크기 및 건수 계산
        long totalBytes = 0;
        // First pass: only type 1 entries are counted, and their source sizes are summed before
        // anything moves. For example, files of 2 MB and 3 MB give 2 files and 5 MB.
        int totalFiles = 0;
        for (int i = 0; i < wholeList.size(); i++) {
            FileEntry entry = (FileEntry) wholeList.get(i);

            if (entry.type == 1) {
                totalFiles++;

                File file = new File(entry.srcPath);
                totalBytes += file.length();
            }
        }
        // The totals must be set before any addBytes call, so that percentages and the "n/total"
        // label use the right values.
        tracker.setTotalFiles(totalFiles);
        tracker.setTotalBytes(totalBytes);

        int cnt = 0;
        for (int i = 0; i < wholeList.size(); i++) {
            FileEntry entry = (FileEntry) wholeList.get(i);
            int type = entry.type;

            // Checked before each entry, so after a stop all remaining entries are skipped,
            // including the empty-folder cleanup.
            if (cancelled) {
                break;
            }

            if (type == 0) {        // Folder

                // 폴더 생성
                SafFileOps ops = new SafFileOps(context, entry.srcPath);
                // Creates a folder at the entry's srcPath through SafFileOps.
                ops.createDirectory();

            } else if (type == 1) { // File
                cnt++;

                // 이동 작업 처리
                SafFileOps ops = new SafFileOps(context, entry.srcPath);
                // A rename is tried first. When it succeeds, the target's length is counted as
                // copied, so the bar advances the same way it does for a copy.
                boolean moved = ops.renameTo(new File(entry.dstPath));

                // Update current file and count
                tracker.setCurrentFile(entry.name);
                tracker.setCount(cnt);

                if (moved) {
                    tracker.addBytes(new File(entry.dstPath).length());
                }

                if (!moved) {
                    // 복사 작업 처리
                    try {
                        // Falls back to copy plus delete. The source is deleted only if copyFile
                        // returns normally; failures, including a stop, are only logged.
                        copyFile(context, entry.srcPath, entry.dstPath);

                        // 원본 파일 삭제
                        ops = new SafFileOps(context, entry.srcPath);
                        ops.delete();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else if (type == 2) { // Selected Folder

                // 빈 폴더 삭제
                SafFileOps ops = new SafFileOps(context, entry.srcPath);
                // Type 2 folders are deleted only when empty, so a folder that still holds a file
                // whose copy failed is kept.
                String[] list = ops.listNames();
                if (list.length == 0) {
                    ops.delete();
                }

            }
        }
    }

    /**
     * 다이얼로그 내부 뷰를 초기화합니다.
     * 다이얼로그를 초기화 하기 전에 반드시 호출해야 합니다.
     *
     * @param context 문맥 정보
     */
    public void initView(Context context) {
        // The view is set on the builder, so this must run before create. The text views start
        // empty until the first progress post.
        View view = View.inflate(context, R.layout.file_operation_task, null);

        // 대화상자 블록 컨트롤 초기화
        sizeText = view.findViewById(R.id.itemSize);
        sizeText.setText(null);

        progressBar = view.findViewById(R.id.progressBar);

        currentFileText = view.findViewById(R.id.currentFile);
        currentFileText.setText(null);

        countText = view.findViewById(R.id.countText);
        countText.setText(null);

        setView(view);
    }

    /**
     * Receives calls from the worker thread and posts every view change to the main looper, since
     * views may only be touched there.
     */
    private class ProgressTracker {

        Handler uiHandler = new Handler(Looper.getMainLooper());

        private long totalBytes;
        private long copiedBytes;

        private int totalFiles;

        private int lastProgress;
        public void setCurrentFile(String currentFile) {
            uiHandler.post(() -> currentFileText.setText(currentFile));
        }

        public void setCount(int count) {
            // Shows done/total, for example "3/10".
            uiHandler.post(() -> countText.setText(String.valueOf(count) + "/" + String.valueOf(totalFiles)));
        }

        /**
         * progress = copied × 100 / total in integer math; for example, 3 MB of 12 MB gives 25.
         * Views are updated only when this percentage rises, so a large copy posts about a hundred
         * updates instead of one per chunk. With a total of 0 the value is 100 at once.
         */
        public void addBytes(long increment) {
            copiedBytes += increment;

            // 전체 크기가 0이면 완료로 간주
            int progress = totalBytes > 0 ? (int) (copiedBytes * 100 / totalBytes) : 100;
            if (lastProgress < progress) {
                lastProgress = progress;

                uiHandler.post(() -> {
                    // The lambda reads copiedBytes when it runs, so the size label may show a
                    // later value than the percentage it was posted with.
                    sizeText.setText(FileUtils.formatFileSize(getContext(), copiedBytes) + "/" + FileUtils.formatFileSize(getContext(), totalBytes));
                    progressBar.setProgress(progress);
                });
            }

        }

        public void setTotalFiles(int totalFiles) { this.totalFiles = totalFiles; }
        public void setTotalBytes(long totalBytes) { this.totalBytes = totalBytes; }
    }

}
