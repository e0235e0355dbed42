/*
 * Binds shared voice records to list rows that show the logged-in user's avatar, share target,
 * date, remark, location and a play control. It plays one record at a time through the shared
 * PlayBackManager and PlayStateManager singletons. Tapping a play icon either stops the playing
 * record or, after an optional mobile-data prompt, plays the tapped record from a local file,
 * downloading the file first when it is absent. Each play icon carries its row position, progress
 * bar, time label and delete icon as view tags, so the progress handler and player callbacks can
 * update that row directly. Deleting goes through a confirm dialog and then a POST request, and
 * the row is removed only after the request succeeds.
 */
package com.velritor.smartframe.mobile.adapter;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.activity.BaseActivity;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.common.player.PlayBackManager;
import com.velritor.smartframe.mobile.common.player.PlayStateManager;
import com.velritor.smartframe.mobile.common.player.PlayerListener;
import com.velritor.smartframe.mobile.model.ShareRecordsModel;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.DateUtil;
import com.velritor.smartframe.mobile.utils.FileUtils;
import com.velritor.smartframe.mobile.utils.NetWorkUtil;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.utils.SystemTool;
import com.velritor.smartframe.mobile.utils.download.DownloadManager;
import com.velritor.smartframe.mobile.utils.download.DownloadService;
import com.velritor.smartframe.mobile.view.CircleImageView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

public class ShareVoiceAdapterNew extends BaseAdapter<ShareRecordsModel.Records> implements OnClickListener,
		PlayerListener {
	/**
	 * Fetches voice files that are not yet stored under FileUtils.SHARE_VOICE.
	 */
	private DownloadManager downloadManager;
	private BitmapUtils mBitmapUtils;

	/**
	 * Registers this adapter with the shared PlayBackManager, so play, pause and completion
	 * callbacks arrive here carrying the icon view that was stored with setCurView. The avatar
	 * placeholder is shown both while loading and after a failed load.
	 */
	public ShareVoiceAdapterNew(Context context, List<ShareRecordsModel.Records> list) {
		super(context, list);
		downloadManager = DownloadService.getDownloadManager(context);
		PlayBackManager.getInstance().setPlayerListener(this);
		mInflater = LayoutInflater.from(context);
		mBitmapUtils = new BitmapUtils(context);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.icon_head_defult);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.icon_head_defult);
	}

	private LayoutInflater mInflater;
	// Updates the progress bar and time label of the item that is playing
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// msg.arg1 is the played position in milliseconds, since the bar's max is the duration
			// in seconds times 1000. For example, 75500 sets the progress to 75500 and the label
			// to showTime(75), which is "01:15".
			if (PlayStateManager.getInstance().getCurPlayState() == PlayStateManager.PLAYING) {
				ImageView imageView = (ImageView) msg.obj;
				if (imageView != null) {
					int pos = (Integer) imageView.getTag(R.id.sharevoice_play_iv);
					ProgressBar playerPb = (ProgressBar) imageView.getTag(R.id.sharevoice_play_pb);
					ShareRecordsModel.Records curRecord = ShareVoiceAdapterNew.this.getItem(pos);
					TextView textView = (TextView) imageView.getTag(R.id.video_player_time);
					ShareRecordsModel.Records preRecord = PlayBackManager.getInstance().getCurrentRecord();
					// After scrolling, the tagged row may hold a different record. Progress is
					// applied only while that row still shows the record that is playing;
					// otherwise the row is reset to 00:00.
					if (preRecord != null && preRecord.getFileId() == curRecord.getFileId()
							&& PlayStateManager.getInstance().getCurPlayState() == PlayStateManager.PLAYING) {
						playerPb.setProgress(msg.arg1);
						textView.setText(showTime(msg.arg1 / 1000) + "/"
								+ showTime(curRecord.getLongTime()));

					} else {
						playerPb.setProgress(0);
						textView.setText("00:00" + "/"
								+ showTime(curRecord.getLongTime()));
					}
				}

			}
		};
	};

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Rows are recycled, so every branch below sets both visibility and text, and no stale
		// value from an earlier record survives.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_sharevoice, null);
			ViewUtils.inject(viewHolder, convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ShareRecordsModel.Records record = getItem(position);
		ShareRecordsModel.Records preRecord = PlayBackManager.getInstance().getCurrentRecord();
		// The avatar comes from the logged-in user, not from the record, so every row shows the
		// same image.
		String photoUrl = GlobalConfig.getInstance().getUserModel().getPhoto();

		// Only http or https URLs are loaded through BitmapUtils. Any other value, including an
		// empty one, falls back to the default head icon.
		if (URLUtil.isNetworkUrl(photoUrl)) {
			mBitmapUtils.display(viewHolder.civ, photoUrl);
		} else {
			viewHolder.civ.setImageResource(R.drawable.icon_head_defult);
		}
		if (!TextUtils.isEmpty(record.getFrameName())) {
			viewHolder.tvTitle.setText(context.getResources().getText(R.string.share_to) + record.getFrameName());
		} else {
			viewHolder.tvTitle.setText(context.getResources().getText(R.string.share_to));
		}

		if (StringUtils.isEmpty(record.getShareTime())) {
			viewHolder.tvDate.setVisibility(View.GONE);
		} else {
			viewHolder.tvDate.setVisibility(View.VISIBLE);
			// The share time is reparsed from "yyyy-MM-dd HH:mm:ss" into "yyyy-MM-dd". Shares from
			// the current year show only MM-dd, and older shares keep the full date.
			int curYear = Calendar.getInstance().get(Calendar.YEAR);
			String time = DateUtil.getFormatDate("yyyy-MM-dd HH:mm:ss", record.getShareTime(),
					"yyyy-MM-dd");
			String[] timeArray = time.split("-");
			if (Integer.valueOf(timeArray[0]) == curYear) {
				viewHolder.tvDate.setText(timeArray[1] + "-" + timeArray[2]);
			} else {
				viewHolder.tvDate.setText(time);
			}

		}

		if (!StringUtils.isEmpty(record.getRemark())) {
			viewHolder.tvDes.setVisibility(View.VISIBLE);
			viewHolder.tvDes.setText(record.getRemark());
		} else {
			viewHolder.tvDes.setText("");
			viewHolder.tvDes.setVisibility(View.GONE);
		}
		if (StringUtils.isEmpty(record.getPositionInfo())) {
			viewHolder.tvAddr.setVisibility(View.GONE);
		} else {
			viewHolder.tvAddr.setVisibility(View.VISIBLE);
			viewHolder.tvAddr.setText(record.getPositionInfo());
		}
		// Only the row whose record is the current record, with the state at PLAYING, shows the
		// stop icon. Its delete icon is disabled while playback runs.
		if (preRecord != null && preRecord.getFileId() == record.getFileId()
				&& PlayStateManager.getInstance().getCurPlayState() == PlayStateManager.PLAYING) {
			viewHolder.iconPlay.setBackgroundResource(R.drawable.icon_voice_stop);
			viewHolder.ivDel.setEnabled(false);
			// Duration is held in seconds, and the bar works in milliseconds. For example, 90
			// seconds gives a max of 90000.
			viewHolder.playerPb.setMax(record.getLongTime() * 1000);
			Object played = viewHolder.iconPlay.getTag(R.id.sharevoice_content_tv); // null on a row recycled from another record
			int currentPosition = played == null ? 0 : (Integer) played;
			viewHolder.playerPb.setProgress(currentPosition);
			viewHolder.playerTime.setText(showTime(currentPosition / 1000) + "/"
					+ showTime(record.getLongTime()));
		} else {
			viewHolder.iconPlay.setBackgroundResource(R.drawable.icon_voice_play);
			viewHolder.ivDel.setEnabled(true);
			viewHolder.playerPb.setMax(record.getLongTime() * 1000);
			viewHolder.playerPb.setProgress(0);
			viewHolder.playerTime.setText("00:00" + "/"
					+ showTime(record.getLongTime()));
		}
		// The tags are rewritten on every bind. onClick, mHandler and the player callbacks read
		// the position and the row widgets from the icon, not from the adapter.
		viewHolder.iconPlay.setTag(R.id.sharevoice_play_iv, position);
		viewHolder.iconPlay.setTag(R.id.sharevoice_play_pb, viewHolder.playerPb);
		viewHolder.iconPlay.setTag(R.id.video_player_time, viewHolder.playerTime);
		viewHolder.iconPlay.setTag(R.id.sharevoice_del_iv, viewHolder.ivDel);
		viewHolder.ivDel.setTag(R.id.iv_sharevoice_del, record);
		viewHolder.iconPlay.setOnClickListener(this);
		// The listener captures the position of this bind. That position later picks the list
		// entry to remove once the delete succeeds.
		viewHolder.ivDel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ShareRecordsModel.Records curRecord = (ShareRecordsModel.Records) v
						.getTag(R.id.iv_sharevoice_del);
				showDelDialog(curRecord, position);
			}
		});
		return convertView;
	}

	/**
	 * Shows the activity's waiting dialog, then sends the record's share id and the user id with
	 * the Authorization header. On success it hides the dialog, removes the entry at the captured
	 * position and redraws the list.
	 */
	private void delRecordRequest(long shreId, final int position) {
		((BaseActivity) context).showWaitingDialog();
		HttpUtils mHttpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		params.addBodyParameter("userId", GlobalConfig.getInstance().getUserModel().getId() + "");
		params.addBodyParameter("shareId", shreId + "");
		mHttpUtils.send(HttpRequest.HttpMethod.POST,
				"https://api.service.example/api/Frames/DeleteRecord", params,
				new HttpRequestCallBack<String>(context, String.class) {
					@Override
					public void updateSuccess(String result) {
						LogUtils.d("onSuccess");
						((BaseActivity) ShareVoiceAdapterNew.this.context).hideWaitingDialog();
						ShareVoiceAdapterNew.this.getList().remove(position);
						ShareVoiceAdapterNew.this.notifyDataSetChanged();
					}
				});

	}

	/**
	 * Builds a confirm dialog from the shared dialog_common layout. Only the Delete button starts
	 * the request, and Cancel just closes the dialog.
	 */
	private void showDelDialog(final ShareRecordsModel.Records record, final int position) {
		View mView = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);
		// On API 16 and below, the layout gets 15dp horizontal padding.
		if (Build.VERSION.SDK_INT <= 16) {
			mView.setPadding(SystemTool.dp2px(context, 15), 0, SystemTool.dp2px(context, 15), 0);
		}
		TextView title = (TextView) mView.findViewById(R.id.dialog_title_tv);
		TextView content = (TextView) mView.findViewById(R.id.dialog_title_content);
		Button btnCancel = (Button) mView.findViewById(R.id.dialog_btn_cancel);
		Button btnSure = (Button) mView.findViewById(R.id.dialog_btn_sure);
		content.setMovementMethod(ScrollingMovementMethod.getInstance());
		title.setText(R.string.toast);
		content.setText(R.string.toast_detele);
		btnCancel.setText(R.string.cancel);
		btnSure.setText(R.string.delete);
		final Dialog dialog = new Dialog(context, R.style.Base_Dialog);
		dialog.setContentView(mView);
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btnSure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				delRecordRequest(record.getShareId(), position);
			}
		});
		dialog.show();
	}

	/**
	 * The mobile-data prompt appears only when all four checks hold: a network is up, it is not
	 * Wi-Fi, the Wi-Fi-only switch is on, and the 3G status flag is still set. In every other case
	 * playback starts at once.
	 */
	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag(R.id.sharevoice_play_iv);
		ShareRecordsModel.Records curRecord = getItem(position);
		if (NetWorkUtil.isNetworkAvailable(context)
				&& !NetWorkUtil.isWifi(context)
				&& GlobalConfig.getInstance().isSwitchWifi()
				&& GlobalConfig.getInstance().isNet3GStatus()) {
			showNetDialog(v, curRecord, position);
		} else
			playVoice(v, position, curRecord);

	}

	/**
	 * When a record is playing, it is paused first. If the tapped record is the same one, the tap
	 * acts as a stop and returns. Otherwise the code goes on to start the tapped record.
	 */
	private void playVoice(View v, final int position, final ShareRecordsModel.Records curRecord) {
		final ImageView iconPlay = (ImageView) v;
		ShareRecordsModel.Records preRecord = PlayBackManager.getInstance().getCurrentRecord();
		if (PlayStateManager.getInstance().getCurPlayState() == PlayStateManager.PLAYING) {
			PlayBackManager.getInstance().pauseVoice();
			if (preRecord.getFileId() == curRecord.getFileId()) {
				((ImageView) v.getTag(R.id.sharevoice_del_iv)).setEnabled(true); // the row tapped may not be the view it started from
				return;
			}
		}
		((ImageView) v.getTag(R.id.sharevoice_del_iv)).setEnabled(false);
		((BaseActivity) context).showWaitingDialog();
		// The record and its icon are stored before any download starts. The later player
		// callbacks then update this row.
		PlayBackManager.getInstance().setCurrentRecord(curRecord);
		PlayBackManager.getInstance().setCurView(iconPlay);
		String fileName = curRecord.getFileName();
		// The local path is the shared voice folder plus the record's file name.
		String target = FileUtils.SHARE_VOICE + fileName;
		File file = new File(target);
		// Both paths are compared in canonical form, so a name that resolves outside the folder,
		// such as one containing "..", is rejected. Rejection sets ERROR and re-enables delete
		// without playing.
		if (!isInsideFolder(new File(FileUtils.SHARE_VOICE), file)) {
			((BaseActivity) context).hideWaitingDialog();
			PlayStateManager.getInstance().setCurPlayState(PlayStateManager.ERROR);
			((ImageView) v.getTag(R.id.sharevoice_del_iv)).setEnabled(true);
			return;
		}
		if (!file.exists()) {
			PlayStateManager.getInstance().setCurPlayState(0);
			try {
				// The download is labelled with the part of the file name before its first dot;
				// for example, "clip.mp3" gives "clip". The file is saved to the same target path,
				// so a later tap finds it through file.exists().
				downloadManager.addNewDownload(curRecord.getFileWebPath(),
						fileName.substring(0, fileName.indexOf(".")),
						target, true, false,
						new RequestCallBack<File>() {
							@Override
							public void onSuccess(ResponseInfo<File> responseInfo) {
								PlayStateManager.getInstance().setCurPlayState(-1);
								((BaseActivity) context).hideWaitingDialog();
								// The downloaded file plays with mHandler as its progress
								// receiver.
								PlayBackManager.getInstance().playVoice(responseInfo.result.getPath(), mHandler);

							}

							@Override
							public void onFailure(HttpException error, String msg) {
								((BaseActivity) context).hideWaitingDialog();
								PlayStateManager.getInstance().setCurPlayState(PlayStateManager.ERROR);
								((ImageView) iconPlay.getTag(R.id.sharevoice_del_iv)).setEnabled(true);
							}

						});
			} catch (DbException e) {
				// A DbException from queueing the download is only logged, and the waiting dialog
				// is not hidden on this path.
				LogUtils.e(e.getMessage(), e);
			}
		} else {
			((BaseActivity) context).hideWaitingDialog();
			// A file that is already local plays at once, with no download.
			PlayBackManager.getInstance().playVoice(target, mHandler);
		}

	}

	@Override
	public void onPrepareListener(View v) {

	}

	/**
	 * v is the icon stored with setCurView. The row switches to the stop icon, and its bar and
	 * label restart at zero.
	 */
	@Override
	public void onPlayListener(View v) {
		int pos = (Integer) v.getTag(R.id.sharevoice_play_iv);
		ProgressBar playerPb = (ProgressBar) v.getTag(R.id.sharevoice_play_pb);
		ShareRecordsModel.Records curRecord = getItem(pos);
		TextView textView = (TextView) v.getTag(R.id.video_player_time);
		v.setBackgroundResource(R.drawable.icon_voice_stop);
		textView.setText(showTime(0) + "/"
				+ showTime(curRecord.getLongTime()));
		playerPb.setProgress(0);

	}

	/**
	 * Pausing resets the row to the start, not to the paused position, and re-enables delete.
	 */
	@Override
	public void onPauseListener(View v) {
		LogUtils.e("onPauseListener  start");
		TextView textView = (TextView) v.getTag(R.id.video_player_time);
		int pos = (Integer) v.getTag(R.id.sharevoice_play_iv);
		ProgressBar playerPb = (ProgressBar) v.getTag(R.id.sharevoice_play_pb);
		ShareRecordsModel.Records curRecord = getItem(pos);
		((ImageView) v.getTag(R.id.sharevoice_del_iv)).setEnabled(true);
		v.setBackgroundResource(R.drawable.icon_voice_play);
		textView.setText(showTime(0) + "/"
				+ showTime(curRecord.getLongTime()));
		playerPb.setProgress(0);
	}

	@Override
	public void onContinueListener(View v) {

	}

	/**
	 * Completion resets the row the same way a pause does: play icon, zero progress and delete
	 * enabled.
	 */
	@Override
	public void onCompletedListener(View v) {
		TextView textView = (TextView) v.getTag(R.id.video_player_time);
		int pos = (Integer) v.getTag(R.id.sharevoice_play_iv);
		ProgressBar playerPb = (ProgressBar) v.getTag(R.id.sharevoice_play_pb);
		ShareRecordsModel.Records curRecord = getItem(pos);
		((ImageView) v.getTag(R.id.sharevoice_del_iv)).setEnabled(true);
		v.setBackgroundResource(R.drawable.icon_voice_play);
		textView.setText(showTime(0) + "/"
				+ showTime(curRecord.getLongTime()));
		playerPb.setProgress(0);
	}

	static class ViewHolder {
		@ViewInject(R.id.sharevoice_addr_tv)
		private TextView tvAddr;
		@ViewInject(R.id.civ_user_head)
		private CircleImageView civ;
		@ViewInject(R.id.sharevoice_date_tv)
		private TextView tvDate;
		@ViewInject(R.id.sharevoice_title_tv)
		private TextView tvTitle;
		@ViewInject(R.id.sharevoice_content_tv)
		private TextView tvDes;
		@ViewInject(R.id.sharevoice_del_iv)
		private ImageView ivDel;
		@ViewInject(R.id.sharevoice_play_iv)
		private ImageView iconPlay;
		@ViewInject(R.id.sharevoice_play_pb)
		private ProgressBar playerPb;
		@ViewInject(R.id.video_player_time)
		private TextView playerTime;
	}

	/**
	 * The separator is added so that a sibling folder whose name starts with the base name does
	 * not match. For example, ".../voice2/x" does not start with ".../voice/". Any IOException
	 * counts as outside.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Converts seconds to mm:ss, with minutes wrapped modulo 60 so hours are dropped. For example,
	 * 3725 gives ss 5 and mm 62 % 60 = 2, so "02:05".
	 */
	public String showTime(int time) {
		int ss = time % 60;
		int mm = time / 60;
		mm = mm % 60;
		return String.format("%02d:%02d", mm, ss);

	}

	/**
	 * Asks before playing over mobile data, using the same dialog layout and API 16 padding as the
	 * delete prompt.
	 */
	private void showNetDialog(final View v, final ShareRecordsModel.Records curRecord, final int position) {
		View mView = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);
		if (Build.VERSION.SDK_INT <= 16) {
			mView.setPadding(SystemTool.dp2px(context, 15), 0, SystemTool.dp2px(context, 15), 0);
		}
		TextView title = (TextView) mView.findViewById(R.id.dialog_title_tv);
		TextView content = (TextView) mView.findViewById(R.id.dialog_title_content);
		Button btnCancel = (Button) mView.findViewById(R.id.dialog_btn_cancel);
		Button btnSure = (Button) mView.findViewById(R.id.dialog_btn_sure);
		content.setMovementMethod(ScrollingMovementMethod.getInstance());
		title.setText(R.string.toast);
		content.setText(R.string.toast_net_upload);
		btnCancel.setText(R.string.cancel);
		btnSure.setText(R.string.sure);
		final Dialog netDialog = new Dialog(context, R.style.Base_Dialog);
		netDialog.setContentView(mView);
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				netDialog.dismiss();
			}
		});
		btnSure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				netDialog.dismiss();
				// Confirming clears the 3G status flag, so later taps skip this prompt while the
				// flag stays false.
				GlobalConfig.getInstance().setNet3GStatus(false);
				// Passes the original play icon v, not the button that was clicked, so playVoice
				// reads the row tags.
				playVoice(v, position, curRecord);
			}
		});
		netDialog.show();
	}
}
