/*
 * Binds each UploadListModel to one row of the upload list. The model's type picks the icon, label
 * and thumbnail, and its status picks the status text. getView reuses recycled rows through a
 * Viewholder stored as the row's tag, so each branch resets every widget it touches or the
 * previous item's values show through. Image and video thumbnails load from the first upload
 * file's path, while voice rows use a fixed drawable.
 */
package com.velritor.smartframe.mobile.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.model.UploadFile;
import com.velritor.smartframe.mobile.model.UploadListModel;
import com.velritor.smartframe.mobile.view.pb.RoundCornerProgressBar;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class UploadListAdapter extends BaseAdapter<UploadListModel> {
    private BitmapUtils imageBitmapUtils;
    private BitmapUtils videoBitmapUtils;

    /**
     * Both loaders show image_default while a thumbnail loads and again if it cannot be loaded, so
     * the icon slot is filled before the real bitmap arrives.
     */
    public UploadListAdapter(Context context, List<UploadListModel> models) {
        super(context, models);
        imageBitmapUtils = new BitmapUtils(context);
        imageBitmapUtils.configDefaultLoadFailedImage(R.drawable.image_default);
        imageBitmapUtils.configDefaultLoadingImage(R.drawable.image_default);
        videoBitmapUtils = new BitmapUtils(context);
        videoBitmapUtils.configDefaultLoadFailedImage(R.drawable.image_default);
        videoBitmapUtils.configDefaultLoadingImage(R.drawable.image_default);
    }

    /**
     * Inflates and injects a new row only when convertView is null; otherwise it takes the holder
     * back from the tag set at creation, so views are looked up once per row rather than on every
     * bind.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Viewholder viewHolder = null;
        if (convertView == null) {
            convertView = inflate(R.layout.adapter_upload_list, null);
            viewHolder = new Viewholder();
            ViewUtils.inject(viewHolder, convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (Viewholder) convertView.getTag();
        }
        UploadListModel model = getItem(position);
        List<UploadFile> uploadFiles = model.getUploadFile();
        // A model with a null or empty file list takes the else branch, since every typed branch
        // reads uploadFiles.get(0).
        if (uploadFiles != null && !uploadFiles.isEmpty()) {
            // type: 0 = image, 1 = voice, otherwise video
            if (model.getType() == 0) {
                viewHolder.tvFileType.setVisibility(View.VISIBLE);
                // The badge shows how many files the upload holds, e.g. three photos give "3"; the
                // other branches hide it because a recycled row may still show it.
                viewHolder.tvFileType.setText(uploadFiles.size() + "");
                if (TextUtils.isEmpty(model.getRemark())) {
                    viewHolder.tvUploadRemark.setText(context.getString(R.string.upload_list_upload_picture));
                } else {
                    // A non-empty remark is appended in 《》 brackets after the type label, e.g.
                    // remark "Trip" gives the picture label followed by 《Trip》.
                    viewHolder.tvUploadRemark.setText(context.getString(R.string.upload_list_upload_picture) + "《"
                            + model.getRemark() + "》");
                }
                viewHolder.tvUploadRemark.setCompoundDrawablesWithIntrinsicBounds(
                        context.getResources().getDrawable(R.drawable.image_hover), null, null, null);
                imageBitmapUtils.display(viewHolder.ivUploadIcon, uploadFiles.get(0).getFilePath());
            } else if (1 == model.getType()) {
                viewHolder.tvFileType.setVisibility(View.GONE);
                viewHolder.tvUploadRemark.setCompoundDrawablesWithIntrinsicBounds(
                        context.getResources().getDrawable(R.drawable.voice_hover), null, null, null);
                if (TextUtils.isEmpty(model.getRemark())) {
                    viewHolder.tvUploadRemark.setText(context.getString(R.string.upload_list_upload_voice));
                } else {
                    viewHolder.tvUploadRemark.setText(context.getString(R.string.upload_list_upload_voice) + "《"
                            + model.getRemark() + "》");
                }
                // Voice rows load nothing; the icon is set straight from a fixed drawable.
                viewHolder.ivUploadIcon.setImageResource(R.drawable.img_upload_voice);
            } else {
                viewHolder.tvFileType.setVisibility(View.GONE);
                viewHolder.tvUploadRemark.setCompoundDrawablesWithIntrinsicBounds(
                        context.getResources().getDrawable(R.drawable.video_hover), null, null, null);
                if (TextUtils.isEmpty(model.getRemark())) {
                    viewHolder.tvUploadRemark.setText(context.getString(R.string.upload_list_upload_video));
                } else {
                    viewHolder.tvUploadRemark.setText(context.getString(R.string.upload_list_upload_video) + "《"
                            + model.getRemark() + "》");
                }
                // The thumbnail path is the video path with "mp4" replaced by "png", e.g.
                // /x/clip.mp4 becomes /x/clip.png; replace acts on every occurrence, not only the
                // extension.
                videoBitmapUtils.display(viewHolder.ivUploadIcon, uploadFiles.get(0).getFilePath().replace("mp4", "png"));
            }
            // Progress comes from the first file only and is scaled by 100, so a stored 0.35 sets
            // the bar to 35.
            viewHolder.pbUploadFile.setProgress((float) uploadFiles.get(0).getProgress() * 100.0F);
        } else {
            // No files: nothing of the row's previous item may stay
            viewHolder.tvFileType.setVisibility(View.GONE);
            // Here the remark is shown without a type label or brackets, and the bar goes back to
            // 0.
            viewHolder.tvUploadRemark.setText(model.getRemark());
            viewHolder.tvUploadRemark.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            viewHolder.ivUploadIcon.setImageResource(R.drawable.image_default);
            viewHolder.pbUploadFile.setProgress(0);
        }

        // status: 0 = uploading, 1 = failed, 2 = succeeded
        if (model.getStatus() == 0) {
            // A status other than 0, 1 or 2 matches no branch and leaves the status text and icon
            // as the recycled row had them.
            viewHolder.tvUploadStatus.setText(R.string.upload_list_uploading);
            viewHolder.imgUploadStatus.setVisibility(View.GONE);
        } else if (1 == model.getStatus()) {
            viewHolder.tvUploadStatus.setText(R.string.upload_list_upload_failed);
            viewHolder.imgUploadStatus.setVisibility(View.VISIBLE);
        } else if (2 == model.getStatus()) {
            viewHolder.tvUploadStatus.setText(R.string.upload_list_upload_successfully);
            viewHolder.imgUploadStatus.setVisibility(View.GONE);
        }
        // The bar colour is set on every bind, whatever the status.
        viewHolder.pbUploadFile.setProgressColor(context.getResources().getColor(R.color.global_85be00));
        return convertView;
    }

    static class Viewholder {
        @ViewInject(R.id.iv_upload_icon)
        private ImageView ivUploadIcon;
        @ViewInject(R.id.tv_file_count)
        private TextView tvFileType;
        @ViewInject(R.id.tv_upload_remark)
        private TextView tvUploadRemark;
        @ViewInject(R.id.tv_upload_status)
        private TextView tvUploadStatus;
        @ViewInject(R.id.img_upload_status)
        private ImageView imgUploadStatus;
        @ViewInject(R.id.pb_upload_file)
        private RoundCornerProgressBar pbUploadFile;

    }
}
