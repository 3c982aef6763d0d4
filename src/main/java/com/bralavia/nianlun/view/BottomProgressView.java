/*
 * Downloads a book's zip pack into app storage, unzips it into a folder named after the book,
 * loads its list.json into the word tables, and shows each stage's percent, title and size in MB
 * on a bottom progress bar. Two worker threads start after unzip. One imports the words once
 * extracted files exist. The other polls the stored current-book id and calls onfinish once the
 * import has stored it. A failed download, unzip or import sets isFailed, which stops that poller,
 * and posts onfail; preProgress is shared by the download and import stages, so the import resets
 * it first.
 */
package com.bralavia.nianlun.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.bralavia.nianlun.R;
import com.bralavia.nianlun.base.BaseView;
import com.bralavia.nianlun.base.Constans;
import com.bralavia.nianlun.db.RecordRound;
import com.bralavia.nianlun.db.ResourceWord;
import com.bralavia.nianlun.model.BookListItemModel;
import com.bralavia.nianlun.model.WordModel;
import com.bralavia.nianlun.utils.CompressUtil;
import com.bralavia.nianlun.utils.IOUtil;
import com.bralavia.nianlun.utils.PreferenceUtil;
import com.bralavia.nianlun.utils.StorageUtil;
import com.bralavia.nianlun.utils.UIUtils;
import com.orm.SugarRecord;
import com.yang.sdk.okhttp.HttpResponse;
import com.yang.sdk.okhttp.response.DownloadResponseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class BottomProgressView extends BaseView {

    private TextView mTitle;
    private TextView mNum;
    private ProgressBar mBar;
    private OnDownFinishListener finishListener;

    private BookListItemModel book;
    /**
     * Download size in megabytes, rounded to two places in onProgress and shown in the title of
     * every stage.
     */
    private float fileSize;

    /**
     * Last percent posted to the UI; a new post happens only after progress moves more than one
     * point past it.
     */
    private float preProgress;
    /**
     * Starts empty, so the import thread keeps waiting until unzip has returned at least one file.
     */
    private File[] extractedFiles = new File[]{};
    /**
     * Set by the import thread on its first real pass so the import body runs once.
     */
    private boolean isStart;
    /** Set when the download, unzip or import fails; it also ends the polling thread. */
    private volatile boolean isFailed;


    public BottomProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts the download at once; with a null book nothing is downloaded and the listener is
     * never called.
     */
    public BottomProgressView(Context context, BookListItemModel book, OnDownFinishListener listener) {
        super(context);
        this.book = book;
        this.finishListener = listener;
        initData();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.view_bottom_progress);
        initView();
    }

    private void initView() {
        mTitle = (TextView) findViewById(R.id.view_bottom_progress_title);
        mNum = (TextView) findViewById(R.id.view_bottom_progress_num);
        mBar = (ProgressBar) findViewById(R.id.view_bottom_progress_bar);
    }

    /**
     * Returns true only when name resolves, after canonical paths remove ".." and links, to a path
     * strictly under the storage folder. The separator added to the prefix stops a sibling folder
     * such as "/s/app2/x" from matching base "/s/app". For example "../x" resolves outside and
     * gives false, and an empty name resolves to the folder itself, which lacks the trailing
     * separator, so it also gives false. An IOException counts as outside.
     */
    private boolean isInsideStorage(String name) {
        try {
            File base = new File(StorageUtil.getStorageFilePath(getContext())).getCanonicalFile();
            String target = new File(base, name).getCanonicalPath();
            String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void initData() {
        // Both the extract folder and the zip file name must stay inside storage; otherwise the
        // method returns without downloading or notifying the listener.
        if (book != null && isInsideStorage(book.name) && isInsideStorage(book.name + "zip.zip")) {
            HttpResponse.get().download(book.pack, StorageUtil.getStorageFilePath(getContext()), book.name + "zip.zip", new DownloadResponseHandler() {
                @Override
                public void onFinish(File download_file) {
                    // If the file is missing after the download finishes, initData starts the
                    // whole download again.
                    if (download_file.exists()) {
                            try {


                                // Extracts into the storage folder under the book's name; the
                                // returned files release the import thread below.
                                extractedFiles = CompressUtil.unzip(download_file.getPath(), StorageUtil.getStorageFilePath(getContext()) + "/" + book.name, "ZIP_PASSWORD_PLACEHOLDER", new CompressUtil.OnProgress() {
                                    @Override
                                    public void onProgress(final int progress) {
                                        Log.e(TAG, "zip--onProgress---" + progress + "---");

                                        UIUtils.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Once the import stage has put up its own title,
                                                // late unzip progress no longer overwrites the bar
                                                // or the percent.
                                                if (!mTitle.getText().toString().contains("数据处理")) {
                                                    mTitle.setText("解压缩中\n(" + fileSize + "MB）");
                                                    mBar.setProgress(progress);
                                                    mNum.setText(progress + "%");
                                                }
                                            }
                                        });
                                    }
                                });

                                // waits until this book is stored as the current one, then notifies the listener
                                Thread finishThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try  {
                                            // Polls every 500 ms and fires the listener once, when
                                            // the stored current book id equals this book's id, and
                                            // stops when the pack fails.
                                            while(!isFailed) {
                                                Thread.sleep(500);

                                                if (!TextUtils.isEmpty(PreferenceUtil.getPreference(getContext()).getString(Constans.BOOK_ID))
                                                        &&PreferenceUtil.getPreference(getContext()).getString(Constans.BOOK_ID).equals(book.id)&&finishListener!=null) {
                                                    // onfinish runs on this worker thread, unlike
                                                    // onfail, which is posted to the UI thread.
                                                    finishListener.onfinish();
                                                    break;
                                                }

                                            }


                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                finishThread.start();


                                // once extraction is done, imports list.json into the word database
                                Thread importThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try  {
                                            while(true) {
                                                Thread.sleep(500);

                                                // Loops until unzip has produced files; isStart then
                                                // keeps any later pass from running the import body.
                                                if (!(extractedFiles.length>0)||isStart) {
                                                    Log.e(TAG, "listdata------nodata");
                                                    continue;
                                                }
                                                isStart=true;
                                                // The word list is read from list.json at the top of
                                                // the extracted book folder.
                                                final File f = new File(StorageUtil.getStorageFilePath(getContext()) + "/" + book.name + "/list.json");
                                                if (f.exists()) {
                                                    String data = IOUtil.readStr(new FileInputStream(f));
                                                    List<WordModel>lists=JSONArray.parseArray(data,
                                                            WordModel.class);
                                                    Log.e(TAG, "listdata" + lists.size());
                                                    // Words are saved in ascending seq order, so saved
                                                    // rows follow that order.
                                                    Collections.sort(lists, new SeqComparator());
                                                    float listSize = lists.size();
                                                    // An empty list fails the import before any old rows
                                                    // are deleted or new ones saved.
                                                    if (listSize <= 0) {
                                                        onFail();
                                                        return;
                                                    }
                                                    preProgress = 0;
                                                    mBar.setProgress(0);
                                                    // A book downloaded again, after an import that
                                                    // stopped before storing the book, replaces its
                                                    // old rows.
                                                    ResourceWord.deleteAll(ResourceWord.class, "book_id = ?", book.id);
                                                    RecordRound.deleteAll(RecordRound.class, "book_id = ?", book.id);
                                                    for (int i = 0; i < lists.size(); i++) {
                                                        final float cI=i;
                                                        // Posts to the UI only when progress has moved more
                                                        // than one point, and for the last row. For example,
                                                        // with row i = 36 of 200 done progress is 18.5, and
                                                        // num is Math.round(1850) / 100 = 18, so the bar
                                                        // shows a whole percent.
                                                        if ((((i + 1) / listSize)*100 - preProgress > 1)||((i + 1)==listSize)) {
                                                            preProgress = ((i + 1) / listSize)*100;
                                                            final float num = Math.round(preProgress * 100) / 100;
                                                            Log.e(TAG, "listdata处理" + cI);
                                                            UIUtils.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Log.e(TAG, "listdata处理UI" + cI);
                                                                    mBar.setProgress((int) num);
                                                                    mNum.setText(num + "%");
                                                                    mTitle.setText("数据处理中\n(" + fileSize + "MB）");
                                                                }
                                                            });
                                                        }
                                                        WordModel model= lists.get(i);
                                                        // Saves one ResourceWord row per word under the book
                                                        // id, with its last field starting at 0.
                                                        new ResourceWord(book.id,model.id,model.seq,model.word,model.trans,model.pron,model.examples,0).save();


                                                    }
                                                    // Saves the book's first round record with the word
                                                    // count; for example 200 words give RecordRound(id,
                                                    // 1, 0, 200).
                                                    new RecordRound(book.id, 1, 0, lists.size()).save();

                                                    // table name is quoted so the book id cannot inject SQL
                                                    String db_name="\"resource_word_mirror_"+book.id.replace("\"","\"\"")+"\"";
                                                    // Dropping first lets a repeated import rebuild the
                                                    // mirror instead of failing on an existing table;
                                                    // for example id a"b gives table
                                                    // "resource_word_mirror_a""b".
                                                    SugarRecord.executeQuery("drop table if exists "+db_name);
                                                    // The copy holds only this book's rows, taken after
                                                    // every row above has been saved.
                                                    SugarRecord.executeQuery("create table "+db_name+" as select * from resource_word where book_id= ? ",book.id);
                                                    // Stored last, once the mirror table exists. Storing
                                                    // the id also releases the polling thread above.
                                                    PreferenceUtil.getPreference(getContext()).put(Constans.BOOK_ID, book.id);
                                                    PreferenceUtil.getPreference(getContext()).put(Constans.BOOK_NAME, book.name);


                                                    break;

                                                } else {
                                                    // A missing list.json in the extracted folder ends
                                                    // the import as a failure.
                                                    onFail();
                                                    break;
                                                }
                                            }


                                        } catch (Exception e) {
                                            // Any exception, such as a JSON parse or database
                                            // error, ends the import as a failure and so also
                                            // stops the poller.
                                            e.printStackTrace();
                                            onFail();
                                        }
                                    }
                                });
                                importThread.start();

                            } catch (Exception e) {
                                e.printStackTrace();
                                onFail();
                            }

                    } else {
                        initData();
                    }
                }

                @Override
                public void onProgress(long currentBytes, long totalBytes) {
                    Log.e(TAG, "onProgress---" + currentBytes + "---" + totalBytes);
                    // A fixed locale keeps the decimal point that Float.valueOf reads.
                    DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));

                        // Bytes become megabytes by dividing by 1,000,000; for example 12,345,678
                        // bytes gives 12.345678, formatted as "12.35" and stored as 12.35.
                        fileSize = Float.valueOf(df.format((float)totalBytes / 1000000));//四舍五入

                    // For example 2,500,000 of 10,000,000 bytes is 25.0; with preProgress at 23.5
                    // the 1.5 point jump posts 25. The equality test makes the final 100 post even
                    // when the last step is small.
                    if ((((float)currentBytes / totalBytes)*100 - preProgress > 1)||(currentBytes==totalBytes)) {
                        preProgress = ((float)currentBytes / totalBytes)*100;

                        final float num = Math.round(preProgress * 100) / 100;
                        UIUtils.post(new Runnable() {
                            @Override
                            public void run() {
                                mNum.setText(num + "%");
                                mTitle.setText("下载中\n(" + fileSize + "MB）");
                                mBar.setProgress((int) num);
                            }
                        });
                    }



                }

                @Override
                public void onFailure(String error_msg) {
                    Log.e(TAG, "onFailure---" + error_msg);
                    // A network failure goes straight to onFail, with no new download, unlike the
                    // missing-file case in onFinish.
                    onFail();
                }
            });
        }
    }

    /**
     * Ends the polling thread and tells the listener, on the UI thread, that the book could not be
     * downloaded, unzipped or imported.
     */
    private void onFail() {
        isFailed = true;
        UIUtils.post(new Runnable() {
            @Override
            public void run() {
                if (finishListener != null) {
                    finishListener.onfail();
                }
            }
        });
    }

    /**
     * Outcome callbacks: onfinish comes from the polling thread once the book is stored as
     * current, and onfail comes on the UI thread when a stage fails.
     */
    public interface OnDownFinishListener{
        void onfinish();

        void onfail();
    }

    /**
     * Orders words by seq as a number, lowest first, by passing each side through Integer.valueOf.
     */
    public class SeqComparator implements Comparator<WordModel> {

        @Override
        public int compare(WordModel o1, WordModel o2) {
            return Integer.valueOf(o1.seq).compareTo(Integer.valueOf(o2.seq));
        }

    }

}
