/*
 * Shows a dialog that lists audio recordings, lets the user pick one, and deletes a row when it is
 * swiped left. The caller passes names and MediaStore ids as two parallel argument lists, and
 * every removal drops the same index from both. The pick lives in globals.fileNumber, which starts
 * at -1 and shifts when rows above it are deleted. A swipe records its row in fromPos, then takes
 * the MediaStore path on Android 10 and up or the file-path path below that; both ask for
 * confirmation and, on refusal or failure, rebind the row so it returns. OK reports back to the
 * target fragment through onActivityResult.
 */
package jp.co.ralrovia.ProRecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

/**
 * ダイアログフラグメント　録音ファイル名
 */
public class FileDialogFragment extends DialogFragment {

    private ArrayList<String> fileNameList =  new ArrayList<>();
    private ArrayList<Integer> idList = new ArrayList<>();
    Globals globals;
    /**
     * Row index of the last swipe. It is kept across the permission round trip so that
     * onActivityResult can retry or restore the same row, and it is -1 until a swipe happens.
     */
    private int fromPos = -1;
    private RecyclerView.Adapter mAdapter = null;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Expects FILE_LIST and ID_LIST of equal length, with name i belonging to id i.
        Bundle bundle = getArguments();
        fileNameList = bundle.getStringArrayList("FILE_LIST");
        idList = bundle.getIntegerArrayList("ID_LIST");
        AlertDialog.Builder ald = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.file_dialog, null);
        ald.setView(view);

        RecyclerView mRecyclerView = view.findViewById(R.id.file_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(Globals.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        globals = (Globals)getActivity().getApplication();
        // No row is chosen when the dialog opens; the adapter finds no position equal to -1.
        globals.fileNumber = -1;
        // アダプター
        mAdapter = new FileAdapter(fileNameList);
        mRecyclerView.setAdapter(mAdapter);
        // On API 26 and 27 only, every row is rebound once more by a task posted to run after the
        // view is attached.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1){
            mRecyclerView.post(new Runnable(){
                public void run(){
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
        // Passes no drag directions and only leftward swipes, so rows cannot be reordered and
        // onMove never moves anything.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT){

            //ドラッグ・ドロップされるたびに呼ばれる。
            //今のところ重なり処理は考慮していない
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Stored in the field because the confirm dialogs and the permission result reply
                // later and read fromPos, not this callback's argument.
                fromPos = viewHolder.getAdapterPosition(); //現在の順番

                //ファイル削除 Android 10 以上
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    delete(fromPos);
                }else{
                    //ファイル削除 Android 10 未満
                    deleteP(fromPos);
                }
            }
            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive){
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                View item = viewHolder.itemView;
                // dX is 0 with no touch once the row is back at rest, so the area painted during
                // the swipe is cleared.
                if(dX == 0 && !isCurrentlyActive){
                    //スワイプ終了時にcanvasをクリア
                    clearCanvas(c, item.getRight() + (int) dX, item.getTop(), item.getRight(), item.getBottom());
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, false);
                    //スワイプ時背景色設定
                }else{
                    ColorDrawable background = new ColorDrawable();
                    background.setColor(Color.parseColor("#f44336"));
                    // A left swipe gives a negative dX, so the red area runs from the moved edge
                    // to the row's right edge. For example, right 1000 and dX -300 paint x 700 to
                    // 1000.
                    background.setBounds(item.getRight() + (int) dX, item.getTop(), item.getRight(), item.getBottom());
                    background.draw(c);
                    Paint p = new Paint();
                    p.setColor(Color.WHITE);
                    p.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, Globals.getContext().getResources().getDisplayMetrics()));
                    p.setTextAlign(Paint.Align.CENTER);
                    // Gives the baseline that centers the text vertically, since ascent is
                    // negative. For example, top 100, height 60, ascent -12 and descent 4 give 130
                    // - (-8)/2 = 134.
                    int y = (int)((item.getTop() + item.getHeight() / 2) - (p.descent() + p.ascent()) / 2);
                    float x = p.measureText(getString(R.string.Del));
                    // With center alignment the label is centered one text width left of the right
                    // edge, so it sits inside the red area near that edge.
                    c.drawText(getString(R.string.Del), item.getRight() - x, y, p);
                }
            }
        });
        itemTouchHelper.attachToRecyclerView(mRecyclerView);
        ald.setMessage(R.string.Select)
                // OKボタンを配置
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 呼び出し元のフラグメントを取得
                        Fragment tf = getTargetFragment();
                        if (tf == null) return;
                        // The intent carries no data; the choice remains in globals.fileNumber.
                        Intent intent = new Intent();
                        tf.onActivityResult(
                                getTargetRequestCode(), Activity.RESULT_OK, intent);
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        // ダイアログを作成
        return ald.create();
    }

    /**
     * PorterDuff CLEAR sets every pixel in the rectangle to transparent instead of painting over
     * it.
     */
    private void clearCanvas(Canvas c, int left, int top, int right, int bottom){
        Paint p = new Paint();
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        c.drawRect(left, top, right, bottom, p);
    }

    // ファイル削除　Android Q以上
    private void delete(int position){
        // ユーザ権限で保存したファイルか判定
        Context context = Globals.getContext();
        // Builds the content URI of the swiped row's MediaStore entry from its id.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, idList.get(position));
        boolean result = checkOwnerFromUri(context, uri);
        // A file this package does not own is not deleted here: the swiped row is rebound back
        // into view and an information dialog is shown.
        if(!result){
            mAdapter.notifyItemRangeChanged(fromPos, fileNameList.size());
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Information)
                    .setMessage(R.string.Cannot_delete)
                    .setPositiveButton(R.string.OK, null)
                    .show();

        }else{  // ドラッグされたアイテムが自分のファイルリストだったらファイルを削除する。
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.Confirm)
                        .setMessage(R.string.Delete_file_msg)
                        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                            @RequiresApi(api = Build.VERSION_CODES.Q)
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The deletion runs only on Yes; No just rebinds the row.
                                deleteMediaStore(position);
                            }
                        })
                        .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mAdapter.notifyItemRangeChanged(fromPos, fileNameList.size());
                            }
                        })
                        .show();
        }
    }
    // Android 10 削除
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void deleteMediaStore(int position){
        // Deletes the MediaStore entry first. The lists change only if that call returns without
        // throwing, so a RecoverableSecurityException leaves names, ids and rows untouched.
        try{
            Context context = Globals.getContext();
            Uri deleteUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, idList.get(position));
            context.getContentResolver().delete(deleteUri, null, null);
            // Both lists lose the same index to stay aligned, and the removal comes before
            // notifyItemRemoved so the adapter's count already matches.
            fileNameList.remove(fromPos); //配列からデータを削除
            idList.remove(fromPos);
            mAdapter.notifyItemRemoved(fromPos); //アダプタに消したよって事を伝える
            mAdapter.notifyItemRangeChanged(fromPos, fileNameList.size()); //残ったアイテムの表示を変更する＞色が崩れるため。
            // Keeps the pick on the same file. With 3 chosen, deleting row 1 makes it 2, deleting
            // row 3 clears it to -1, and deleting row 5 leaves it at 3.
            if(globals.fileNumber >= 0){
                if(fromPos < globals.fileNumber){
                    (globals.fileNumber)--;
                }else{
                    if(fromPos == globals.fileNumber){
                        globals.fileNumber = -1;
                    }
                }
            }
        }catch(RecoverableSecurityException e){
                // The exception supplies an intent for the user to allow the change, and its
                // result returns to onActivityResult under request code 130.
                IntentSender intentSender = e.getUserAction().getActionIntent().getIntentSender();
                try {
                    startIntentSenderForResult(intentSender, 130, new Intent(), 0,
                            0, 0, null);
                } catch (IntentSender.SendIntentException ex) {
                    ex.printStackTrace();
                }
        }
    }

    // 確認ダイアログのレスポンスにより削除
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // 130 is the code passed with the security exception's user action. On OK the same fromPos
        // is deleted again; on cancel the row is rebound so it reappears.
        if (requestCode == 130) {
            if (resultCode == Activity.RESULT_OK) {
                if (fromPos != -1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10
                        deleteMediaStore(fromPos);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (fromPos != -1) {
                    mAdapter.notifyItemRangeChanged(fromPos, fileNameList.size());
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 権限と保存場所チェック
    private boolean checkOwnerFromUri(Context context, Uri uri) {
        // Asks MediaStore which package owns the entry.
        String[] columns = new String[] {MediaStore.Files.FileColumns.OWNER_PACKAGE_NAME };
        Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);
        if (cursor != null) {
            String pkgName = null;
            if (cursor.moveToFirst()) {
                int colIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.OWNER_PACKAGE_NAME);
                pkgName = cursor.getString(colIndex);
            }
            cursor.close();
            // Returns false when the query gives no cursor, no row, a null owner or any other
            // package; only the fixed package string here counts as owned.
            if ((pkgName != null) && pkgName.equals("jp.co.ralrovia.ProRecord")) {
                return true;
            }
        }
        return false;
    }
    // Uri Pathからファイル名の抽出
    public static String getPathFromUri(Context context, Uri uri) {
        // Returns null for a null URI, a URI without a scheme, or any scheme other than content
        // and file.
        if (uri == null) return null;
        String filePath = null;
        String scheme = uri.getScheme();
        if(scheme == null) return null;
        switch (scheme) {
            case "content":
                // For content URIs the DATA column gives the full stored path, not just a name.
                String[] columns = new String[]{MediaStore.Audio.Media.DATA};
                Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                        filePath = cursor.getString(columnIndex);
                    }
                    cursor.close();
                }
                break;
            case "file":
                filePath = Objects.requireNonNull(uri.getPath());
                // For file URIs only the last path segment is kept, so the result is a bare name,
                // unlike the content case.
                filePath = new File(filePath).getName();
                break;
        }
        return filePath;
    }
    // Android 9 以下のファイル削除
    private void deleteP(int position){
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.Confirm)
                .setMessage(R.string.Delete_file_msg)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Context context = Globals.getContext();
                        Uri uri = ContentUris.withAppendedId(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, idList.get(position));
                        // A full path is needed here, and the content branch of getPathFromUri
                        // supplies one.
                        String selectPath = getPathFromUri(context, uri);  //選択ファイル名の抽出
                        // No row or no stored path names no file, and ends in the error dialog.
                        File delFile = new File(selectPath != null ? selectPath : "");
                        // The file on disk is removed first and its MediaStore row only after that
                        // succeeds; a missing file or a failed delete falls through to the error
                        // dialog below.
                        if(delFile.exists()){
                            if(delFile.delete()){  //ファイルの削除
                                context.getContentResolver().delete(ContentUris.withAppendedId
                                        (MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, idList.get(position))
                                        , null, null);

                                fileNameList.remove(fromPos); //配列からデータを削除
                                idList.remove(fromPos);
                                mAdapter.notifyItemRemoved(fromPos); //アダプタに消したよって事を伝える
                                mAdapter.notifyItemRangeChanged(fromPos, fileNameList.size()); //残ったアイテムの表示を変更する＞色が崩れるため。
                                if(globals.fileNumber >= 0){
                                    if(fromPos < globals.fileNumber){
                                        (globals.fileNumber)--;
                                    }else{
                                        if(fromPos == globals.fileNumber){
                                            globals.fileNumber = -1;
                                        }
                                    }
                                }
                                // Ends here so the error dialog below runs only on failure.
                                return;
                            }
                        }
                        // A failure rebinds the swiped row so it slides back before the error is
                        // shown.
                        mAdapter.notifyItemRangeChanged(fromPos, fileNameList.size());
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.Error)
                                .setMessage(R.string.Failed)
                                .setPositiveButton(R.string.OK, null)
                                .show();
                    }
                })
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Declining also rebinds the row, because the swipe has already moved it
                        // out of place.
                        mAdapter.notifyItemRangeChanged(fromPos, fileNameList.size());
                    }
                })
                .show();
    }
}
