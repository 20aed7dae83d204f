/*
 * Backs a list view of files queued for upload, binding each FileItem to a recycled row through a
 * ViewHolder. Each row has a remove icon: a click reads the row position stored in the icon's tag
 * and calls subFile. The icon is hidden while FileTransService reports that it is sending. Every
 * mutator except clear calls notifyDataSetChanged so the view redraws.
 */
package com.fendatra.smarthub;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendatra.smarthub.view.CircleProgressView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter {
    private Context mContext;
    public ArrayList<FileItem> mFileList = new ArrayList<>();
    private String TAG = "FileListAdapater";

    public FileListAdapter(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * FileItem does not override equals, so contains only rejects the same object added twice.
     * notifyDataSetChanged runs even when nothing was added.
     */
    public void addFile(FileItem item){
        if(!mFileList.contains(item)){
            String file_name = item.file_name;
            Log.i(TAG, "addDevice: " + file_name);
            mFileList.add(item);
        }
        notifyDataSetChanged();
    }

    /**
     * Positions at or past the end are ignored. A negative position reaches remove and throws
     * IndexOutOfBoundsException.
     */
    public void subFile(int position){
        if(mFileList.size() > position){
            Log.i(TAG, "subFile: 移除该文件 " + position);
            mFileList.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * Writes into the stored item itself, so the next getView shows the new value.
     */
    public void updateProgress(int position,int progress){
        if(mFileList.size() > position){
            mFileList.get(position).progress = progress;
            notifyDataSetChanged();
        }
    }

    /**
     * Does not notify the view, so the caller must call notifyDataSetChanged for the list to
     * redraw.
     */
    public void clear(){
        mFileList.clear();
    }

    @Override
    public int getCount() {
        return mFileList.size();
    }

    @Override
    public FileItem getItem(int position) {
        return mFileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewholder;
        // Child views are looked up once per inflated row; recycled rows reuse the holder saved as
        // their tag.
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_file_list,null);
            viewholder = new ViewHolder();
            viewholder.fileAddress = convertView.findViewById(R.id.file_address);
            viewholder.fileName = convertView.findViewById(R.id.file_name);
            viewholder.fileStorage = convertView.findViewById(R.id.file_storage);
            viewholder.fileSub = convertView.findViewById(R.id.file_sub);
            viewholder.filePogress = convertView.findViewById(R.id.file_progress);
            viewholder.fileProgressBar = convertView.findViewById(R.id.file_progress_bar);
            convertView.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }
        FileItem fileItem = mFileList.get(position);
        String file_name = fileItem.file_name;
        if(!TextUtils.isEmpty(file_name)){
            viewholder.fileName.setText(file_name);
        } else {
            viewholder.fileName.setText(R.string.unknown_device);
        }
        //显示文件大小
        String readableFileSize = readableFileSize(fileItem.file_storage);
        viewholder.fileStorage.setText(mContext.getString(R.string.file_transfer_file_size) + " "+readableFileSize);

        viewholder.fileAddress.setText(fileItem.file_address);

        //点击图标时，设置tag
        viewholder.fileSub.setTag(position);

        // Hiding the remove icon during an upload stops rows from being removed while the service
        // sends. INVISIBLE keeps the icon's space, so the row layout does not shift.
        if(FileTransService.getInstance().sending){
            viewholder.fileSub.setVisibility(View.INVISIBLE);
        } else {
            viewholder.fileSub.setVisibility(View.VISIBLE);
        }

        Log.i(TAG, "打印文件信息: 文件名 " + viewholder.fileName.getText() +
                " 序号 " + position +
                " 上传进度 " + fileItem.progress +
                " 正在发送标记 " + FileTransService.getInstance().sending
        );

        // The listener reads the position from the tag, which is reset on every bind, so a
        // recycled row removes the item it currently shows.
        viewholder.fileSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer)v.getTag();
                Log.i(TAG, "onClick: 这是tag " + v.getTag());
                subFile(position);
            }
        });
        // A progress of 0 means not started, so the bar and percentage are hidden for it and for
        // anything outside 1–100. The else branch matters because a recycled row may still carry a
        // visible bar.
        if(fileItem.progress > 0 && fileItem.progress <= 100){
            viewholder.fileProgressBar.setProgress(fileItem.progress);
            viewholder.filePogress.setText(fileItem.progress+"%");
            viewholder.fileProgressBar.setVisibility(View.VISIBLE);
            viewholder.filePogress.setVisibility(View.VISIBLE);
        } else {
            viewholder.fileProgressBar.setVisibility(View.GONE);
            viewholder.filePogress.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Picks the unit from the base-1024 logarithm. For 1536, log10(1536)/log10(1024) ≈ 1.06
     * truncates to 1, and 1536/1024 gives "1.5 KB". Sizes of zero or below return early, since the
     * logarithm is undefined there.
     */
    public static String readableFileSize(long fileSize){
        if(fileSize <= 0) return "0 B";
        final String[] units = new String[]{"B","KB","MB","GB","TB"};
        int digitunit = (int) (Math.log10(fileSize)/Math.log10(1024));
        return new DecimalFormat("#,###.##").format(fileSize / Math.pow(1024,digitunit)) +" "+units[digitunit];
    }


    /**
     * A plain mutable record. FileTransService.setData puts these same objects into its own list,
     * so both lists see each progress write.
     */
    public static class FileItem{
        public String file_name = "文件名";
        public String file_address = "文件地址";
        public long file_storage = 0;
        public int progress = 0;//上传进度0~100
        public String filePath = "";//本地文件路径
    }

    private static class ViewHolder{
        TextView fileName;
        TextView fileAddress;
        TextView fileStorage;
        TextView filePogress;
        ImageView fileSub;
        ProgressBar fileProgressBar;
        CircleProgressView circleProgressView;
    }

}
