/*
 * Runs the home screen: every resume registers with the storage monitor and calls checkStorage,
 * which either asks for a writable card or passes to initLawData. initLawData keeps the law
 * database when its file opens with the done flag "1"; otherwise it starts a DatabaseCopyThread,
 * whose progress and result return through handler into handleTaskMessage. Once the database is
 * loaded, checkLawUpdate applies the 30-day account rule, prompts for downloads or updates, and
 * may start a LoginTask. That task's type 6001 result leads to an upgrade dialog or to
 * showNewLawNotice. The flags initializing, initialCheckPending, updateCheckPending and
 * restoredState keep these prompts and tasks from repeating across resumes.
 */
package com.ObdeVex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;

public class MainActivity extends Activity implements View.OnClickListener, TaskCallback
{
	/**
	 * Non-null only while the copy progress dialog is up; type 1001 and 1002 messages are ignored
	 * when it is null.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Set when a copy starts, cleared when its type 1003 result arrives, and cancelled in
	 * onDestroy if still present.
	 */
	private DatabaseCopyThread dataInitTask = null;
	/**
	 * While non-null no second check task is started; cleared when a type 6001 result arrives with
	 * the database loaded.
	 */
	private LoginTask newLawCheckTask = null;

	/**
	 * Built once in onCreate and passed to both background tasks, so their messages reach
	 * handleTaskMessage on this activity.
	 */
	private Handler handler = null;

	/**
	 * Cleared just before the update reminder is shown, so the reminder appears at most once per
	 * activity instance.
	 */
	private boolean updateCheckPending = true;
	/**
	 * Filled by showNewLawNotice with the full server list, cleared when a new check starts, and
	 * read by saveIgnoredLaws.
	 */
	private String pendingLawNames = ""; // 新法规ID列表
	/**
	 * Makes the no-law prompt and the network check run only on the first checkLawUpdate of this
	 * instance.
	 */
	private boolean initialCheckPending = true;
	/**
	 * True from the start of a copy until its 1003 result, so a half-copied file is neither opened
	 * nor copied twice.
	 */
	private boolean initializing = false;
	/**
	 * True when the activity was recreated from a bundle holding "IsSave"; it suppresses all
	 * startup prompts and checks.
	 */
	private boolean restoredState = false;

	/**
	 * 显示提示信息
	 */
	private void showMessage(String message, boolean showCancel)
	{
		// When showCancel is false the second label is null, so the dialog offers only the exit
		// button.
		AppUtils.showAlert(MainActivity.this, "提示", message, "退出",
				(showCancel ? "取消" : null));
	}

	/**
	 * 显示提示信息
	 */
	private void showDialog(String message, boolean hideCancel,
			boolean showSkipOption)
	{
		// A null message shows nothing. The confirm button is always added; "取消" only when
		// hideCancel is false; "不再提醒" only when hideCancel is false and showSkipOption is true.
		// The dialog cannot be dismissed without a button, so the welcome call (true, false)
		// leaves one button only.
		if (message != null) {
			String cancelText = null;
			String showSkipText = null;
			DialogInterface.OnClickListener disableReupdateCheckListener = null;
			DialogInterface.OnClickListener skipDialogListener = null;

			if (!hideCancel) {
				cancelText = "取消";
				skipDialogListener = new MainCancelDialogListener(this);
				if (showSkipOption) {
					showSkipText = "不再提醒";
					disableReupdateCheckListener = new MainCancelActionListener(
							this);
				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setPositiveButton("确定 ", new MainRetryListener(this));
			if (showSkipText != null)
				builder.setNegativeButton(showSkipText,
						disableReupdateCheckListener);
			if (cancelText != null)
				builder.setNeutralButton(cancelText, skipDialogListener);
			builder.create().show();
		}
	}

	/**
	 * 打开数据库
	 */
	private boolean openDatabase(boolean showError)
	{
		// showError decides whether a failure is reported; initLawData passes false because it
		// recopies the database on failure instead.
		boolean success = getAppState().openDatabase();
		if (!success && showError) {
			// 打开数据库出错时显示提示消息
			showMessage("打开数据库出错，程序异常退出!", false);
			success = false;
		}

		return success;
	}

	/**
	 * 初始化法规数据库
	 */
	private boolean initLawData()
	{
		boolean success = false;
		ObdeVexManager appState = getAppState();

		// If no database path can be set, the user is told and false is returned without touching
		// the database.
		if (appState.ensureDbPath()) {
			// Skipped while a copy runs, so a file still being written is never opened.
			if (!initializing && AppUtils.fileExists(appState.dbPath)) {
				// 如果数据库文件存在则尝试打开数据库
				success = this.openDatabase(false);

				// 如果打开数据库成功则检查是否需要更新法规数据
				// The database is kept only if it opens and its init flag reads "1". A file left
				// by an interrupted copy has no flag, so it is closed, deleted and copied again
				// below.
				if (success && appState.dbHelper.getDoneFlag().equals("1")) {
					this.checkLawUpdate();
					return true;
				}

				// 关闭数据库并删除数据库文件
				appState.dbHelper.close();
				// After deletion the app state is marked unloaded, so checkLawUpdate does nothing
				// until the new copy is opened.
				AppUtils.deleteFile(appState.dbPath);
				appState.isFirstRun = true;
				appState.dbLoaded = false;
			} else {
				// 数据库文件不存在时尝试关闭数据库
				try {
					// Any exception from close is ignored so that the copy below still starts.
					appState.dbHelper.close();
				} catch (Exception _e) {
				}
			}

			// Only one copy at a time; any older dialog is cancelled before the new progress
			// dialog replaces it.
			if (!initializing) {
				initializing = true;
				if (progressDialog != null)
					progressDialog.cancel();

				DialogInterface.OnClickListener cancelActionListener = new ExitConfirmListener(
						this);

				// 创建进度对话框
				progressDialog = new ProgressDialog(MainActivity.this);
				progressDialog
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage("正在初始化数据,请稍候...");
				progressDialog.setCancelable(false);
				// The only way out of the non-cancelable dialog is this button, which is handled
				// by ExitConfirmListener.
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						"取消", cancelActionListener);
				progressDialog.show();

				dataInitTask = new DatabaseCopyThread(this, appState);
				// Progress and the final result come back through handler as task types 1001, 1002
				// and 1003.
				dataInitTask.startWithHandler(handler);
			}
			// True here means the database is open or a copy is under way, not that the law data
			// is ready yet.
			success = true;
		} else {
			showMessage("无法设置数据库路径，异常退出!", false);
			success = false;
		}

		return success;
	}

	/**
	 * 检查法规更新
	 */
	private void checkLawUpdate()
	{
		ObdeVexManager appState = getAppState();
		if (!appState.dbLoaded)
			return;

		String prevLastCheckDay = appState.dbHelper.getDate();
		// An empty stored date marks the first run, when today's day number is stored instead of
		// being checked.
		boolean firstRun = prevLastCheckDay.equals("");
		int downloadedLawCount = appState.dbHelper.getDbNameCount();

		if (firstRun) {
			// 首次保存记录当前天数
			long toDay = System.currentTimeMillis() / 86400000L;
			appState.dbHelper.saveDate(toDay + "");

		} else {
			// 检测试用期限，超过30天需要输入账号
			long longValue = AppUtils.parseLong(prevLastCheckDay);
			// The difference is made absolute, so a clock set back also counts. Stored 19600 and
			// today 19675 give 75 days, above 30.
			long daysPassed = (System.currentTimeMillis() / 86400000L)
					- longValue;
			if (daysPassed < 0)
				daysPassed = -daysPassed;

			KeyRecord accountRecord = appState.dbHelper.getUserInfo();
			String accountName = (accountRecord == null ? "" : accountRecord.keyName);
			// With no account name after 30 days the account dialog is shown and every later
			// prompt and check is skipped.
			if (accountName.equalsIgnoreCase("") && daysPassed > 30) {
				final String msgText = "对不起，您需要输入账号才能继续使用此软件，请选择以下操作";
				AlertDialog alr = AppUtils.createDialog(this, "提示", msgText,
						"设置账号", new OpenAccountClickListener(this), "退出程序",
						new ExitClickListener(this));
				alr.show();
				return;
			}
		}

		// Runs once per instance and never after a state restore; initialCheckPending is cleared
		// first so re-entry skips it.
		if (!restoredState && initialCheckPending) {
			// 检查法规是否有更新
			initialCheckPending = false;
			// 当前未下载任何法规时询问是否需要更新
			if (downloadedLawCount <= 0) {
				// 首次运行程序显示系统启动信息
				if (firstRun) {
					showDialog("欢迎使用本软件，当前未下载任何的法规。\n"
							+ "按'确定'后系统将进入法规下载界面！", true, false);
				} else {
					showDialog("当前未下载任何的法规！您想下载最新法规吗？", false,
							false);
				}
				return;
			}

			// 检查标志为1时启动网络检查任务
			if (appState.dbHelper.getNewLawCheckFlag() == 1) {
				pendingLawNames = "";
				if (newLawCheckTask == null) {
					newLawCheckTask = new LoginTask();
					newLawCheckTask.configure(appState, appState.nextId(),
							null, null, null);
					newLawCheckTask.startWithHandler(handler);
				}
			}
		}

		// 如果没下载法规则不检查是否需要更新
		if (restoredState || downloadedLawCount <= 0 || !updateCheckPending)
			return;

		// 检查是否需要更新法规
		KeyRecord updateRecord = appState.dbHelper.getUpdateInfo();
		// keyValue holds the reminder interval in days and param1 the day number of the last
		// update.
		if (updateRecord != null) {
			// 提醒更新的间隔天数，-1表示不提醒
			int daysToNextUpdate = AppUtils.parseDecimal(updateRecord.keyValue);
			if (daysToNextUpdate == -1)
				return;

			// 如果已经过了指定的天数，则每次启动只提示一次
			String messageText = null;
			long lastNotifyDay = AppUtils.parseLong(updateRecord.param1);

			// Zero in param1 is treated as never updated, which prompts regardless of the
			// interval.
			if (lastNotifyDay == 0) {
				// 从未更新过数据时提醒进行法规更新
				messageText = "自软件安装后，从未更新过数据，您想现在进行法规更新吗？";

			} else {
				// 已经超过指定的天数则提醒更新
				if (daysToNextUpdate == 0) {
					// 间隔为0时直接提醒更新
					messageText = "您想现在进行法规更新吗？";
				} else {
					// Interval 7 with last day 19660 and today 19675 gives 15 ≥ 7, so the prompt
					// says 15 days; at 5 days nothing is shown and updateCheckPending stays true.
					long nowDay = System.currentTimeMillis() / 86400000L;
					long upDays = nowDay - lastNotifyDay;
					if (upDays >= daysToNextUpdate) {
						messageText = "您已经有" + upDays + "天未更新法规了，您想现在进行更新吗？";
					}
				}
			}

			if (messageText != null) {
				final DialogInterface.OnClickListener refreshListener = new MainCancelRefreshListener(
						this);
				final DialogInterface.OnClickListener dismissListener = new MainDismissListener(
						this);

				// Cleared before showing, so a later resume in this instance does not prompt
				// again.
				updateCheckPending = false;
				AlertDialog alr = AppUtils
						.createDialog(this, "提示", messageText, "更新",
								refreshListener, "取消", dismissListener);
				alr.show();
			}
		}
	}

	/**
	 * 任务回调
	 * 
	 * @see com.ObdeVex.TaskCallback#onComplete()
	 */
	@Override
	public final void onComplete()
	{
		// Called back by the storage monitor. With an unwritable card the database is closed and
		// marked unloaded; during a database update it returns early; otherwise it re-runs the
		// storage check.
		if (!getAppState().getStorageMonitor().isWritable()) {
			// SD卡不可写时关闭数据库
			getAppState().dbLoaded = false;
			getAppState().dbHelper.close();

		} else if (getAppState().dbHelper.isUpdating()) {
			// 数据库正在更新时不再检测
			return;
		}

		// 重新检测存储卡
		this.checkStorage();
	}

	/**
	 * 显示新法规通知
	 */
	public final void showNewLawNotice(DownloadItem checkResult)
	{
		// Without entries no notice is built and pendingLawNames is left unchanged.
		if (checkResult.entries == null)
			return;

		String lawIds = "";

		// 检测是否有未下载法规显示通知
		for (int index = 0; index < checkResult.entries.size(); index++) {
			if (index > 0) {
				lawIds += ",";
			}
			String item = ((StatusFlags) checkResult.entries.get(index)).tableName;
			lawIds += item;
		}
		ArrayList newLaws = getAppState().dbHelper.filterDbNames(lawIds, true);

		if (newLaws == null || newLaws.size() <= 0)
			return;

		// 保存新法规IDs
		pendingLawNames = lawIds;

		// 建立提示通知消息框
		String newLawFileNames = "";
		String messageText = null;

		int total = newLaws.size();
		int number = total;
		// More than four new laws lists three titles plus a count: six gives three titles and
		// "其他3个". Exactly four lists all four.
		if (total > 4) {
			// 超过4个法规时只显示3个。
			number = 3;
		}

		for (int i = 0; i < number; i++) {
			if (i > 0) {
				newLawFileNames += ",";
			}
			String lawId = (String) newLaws.get(i);
			// Titles are found by a case-insensitive match of the filtered name against the server
			// entries.
			for (int k = 0; k < checkResult.entries.size(); k++) {
				StatusFlags entry = (StatusFlags) checkResult.entries.get(k);
				if (lawId.equalsIgnoreCase(entry.tableName)) {
					newLawFileNames += entry.title;
					break;
				}
			}
		}

		if (total > 4) {
			messageText = "网站上有以下新法规： " + newLawFileNames + " 和其他"
					+ (total - number) + "个法规可供下载!";
		} else {
			messageText = "网站上有以下新法规： " + newLawFileNames + " 可供下载!";
		}
		// 添加对话框消息、按钮提示和事件处理函数
		messageText += "\n请选择操作：";
		messageText += "\n选择'确定'进入下载页面!";
		messageText += "\n选择'不再提醒'则不再提示!";
		messageText += "\n选择'取消'则关闭对话框!";
		// Cancel and skip are both enabled, so the dialog has all three buttons described in the
		// text.
		showDialog(messageText, false, true);
	}

	/**
	 * 分发网络连接数据
	 */
	public final boolean handleTaskMessage(Message message)
	{
		// Only what 4096 is handled; the return value tells the caller whether the message was
		// consumed.
		boolean success = false;
		switch (message.what) {
		case 4096: {
			// 任务执行结果
			TaskMessage taskMessage = (TaskMessage) message.obj;
			ObdeVexManager appState = getAppState();

			switch (taskMessage.type) {
			case 1001: {
				// 数据复制信息
				if (progressDialog != null) {
					int maxValue = taskMessage.arg1;
					progressDialog.setMax(maxValue);
					success = true;
				}
				break;
			}
			case 1002: {
				// 数据复制进度
				if (progressDialog != null) {
					int nValue = taskMessage.arg2;
					progressDialog.setProgress(nValue);
					success = true;
				}
				break;
			}
			case 1003: {
				// 数据复制结果
				initializing = false;
				dataInitTask = null;

				if (progressDialog != null) {
					int result = taskMessage.arg1;
					// 0 means the copy finished; -1000 ends the activity; -1 reports a storage
					// failure with the code from taskMessage.arg2.
					if (result == 0) {
						progressDialog.cancel();
						progressDialog = null;
						AppUtils.showToast(this, "初始化数据成功!");

						// The done flag is saved only after the copied file opens, so an
						// interrupted run leaves no flag and the next start recopies.
						AppUtils.writeFileHeader(appState.dbPath, false);
						if (this.openDatabase(true)) {
							appState.dbHelper.saveDoneFlag("1");
							this.checkLawUpdate();
						}
						success = true;

					} else if (result == -1000) {
						progressDialog.cancel();
						progressDialog = null;
						finish();
						success = true;
					} else if (result == -1) {
						progressDialog.cancel();
						progressDialog = null;
						String errorMsg = "初始化数据失败，请检查是否有足够的存储空间(";
						errorMsg += taskMessage.arg2 + ").";
						showMessage(errorMsg, false);
						success = true;
					}
				}
				break;
			}
			// With the database unloaded the result is dropped, newLawCheckTask stays set and
			// false is returned.
			case 6001: {
				// 检查更新结果
				if (!getAppState().dbLoaded)
					break;

				newLawCheckTask = null;

				// 检测是否需要更新
				int resultCode = taskMessage.arg1;
				// A nonzero code or an unsuccessful payload shows nothing but is still reported as
				// handled.
				if (resultCode == 0) {
					DownloadItem checkResult = (DownloadItem) taskMessage.payload;
					// 检测是否有新版下载
					if (checkResult != null && checkResult.success) {
						// An empty appUrl means no new app version, so only the law notice is shown.
						// Otherwise baseUrl plus appUrl form the upgrade link, and appInfo supplies
						// the dialog text, with a default when it is empty.
						if (checkResult.appUrl == null || checkResult.appUrl.equals("")) {
							this.showNewLawNotice(checkResult);

						} else {
							// 提示新版可下载
							String messageText = checkResult.appInfo;
							if (messageText == null || messageText.equals(""))
								messageText = "网站上有此应用程序的更新版本，"
										+ "您想现在进现在线升级吗？";

							String url = checkResult.baseUrl + checkResult.appUrl;
							// 根据更新信息判断是否需要弹出对话框
							if (url.equals("")) {
								this.showNewLawNotice(checkResult);
							} else {
								// "升级" hands the joined link to OpenLinkClickListener; "取消" passes
								// the whole result to ApplyClickListener.
								DialogInterface.OnClickListener okListener = new OpenLinkClickListener(
										this, url);
								DialogInterface.OnClickListener cancelListener = new ApplyClickListener(
										this, checkResult);
								AlertDialog.Builder builder = new AlertDialog.Builder(
										this);
								builder.setTitle("新版本提示");
								builder.setMessage(messageText);
								builder.setCancelable(false);
								builder.setPositiveButton("升级 ", okListener);
								builder.setNeutralButton("取消", cancelListener);
								builder.create().show();
							}
						}
					}
				}
				success = true;
				break;
			}
			default:
				break;
			}
			break;
		}
		default:
			break;
		}

		return success;
	}

	/**
	 * 检测存储卡
	 */
	public final boolean checkStorage()
	{
		// An unwritable card shows a retry/cancel dialog, worded for read-only or missing media,
		// and returns false; a writable card returns initLawData's result.
		boolean success = false;
		if (!getAppState().getStorageMonitor().isWritable()) {
			final DialogInterface.OnClickListener okListener = new MainActionListener(
					this);
			final DialogInterface.OnClickListener cancelListener = new MainCancelListener(
					this);

			// 检测SD卡状态
			String cardMessage;
			if (getAppState().getStorageMonitor().isReadOnly()) {
				cardMessage = "当前SD卡为只读模式，请去掉写保护后重试!";
			} else {
				cardMessage = "无法读取SD卡，请插入SD卡后再重试!";
			}

			AlertDialog alr = AppUtils.createDialog(this, "提示", cardMessage,
					"重试", okListener, "取消", cancelListener);
			alr.show();

		} else {
			success = initLawData();
		}
		return success;
	}

	/**
	 * 打开法规更新界面
	 */
	public final void openUpdateActivity()
	{
		// Stops if storage is unusable; with no laws the download question replaces the update
		// screen.
		if (!checkStorage())
			return;

		ObdeVexManager appState = getAppState();
		int totalLawCount = appState.dbHelper.getDbNameCount();
		if (totalLawCount <= 0) {
			showDialog("当前未下载任何的法规！您想下载最新法规吗？", false, false);

		} else {
			Intent intent = new Intent(MainActivity.this, LawUpdateActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
	}

	/**
	 * 打开法规下载界面
	 */
	public final void openDownloadActivity()
	{
		Intent intent = new Intent(MainActivity.this, LawDownloadActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);

	}

	/**
	 * 保存不再提醒的新法规
	 */
	public final void saveIgnoredLaws()
	{
		ObdeVexManager appState = getAppState();
		// Nothing is saved when no notice has set a name list.
		if (pendingLawNames != null && !pendingLawNames.equals("")) {
			appState.dbHelper.saveIgnoredNames(pendingLawNames);
		}
	}

	/**
	 * 获取软件状态
	 */
	protected final ObdeVexManager getAppState()
	{
		// Goes through MainApp, which also republishes the same object as ObdeVexManager.instance.
		return ((MainApp) getApplicationContext()).getAppState();
	}

	/**
	 * 处理子界面返回结果
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 *      android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result)
	{
		// Only request 4097 is handled. A missing intent or extra reads as 0, which differs from
		// RESULT_OK (-1), so the activity finishes.
		if (requestCode == 4097) {
			int resultNum = 0;
			if (result != null) {
				resultNum = result.getIntExtra("SetReult", 0);
			}

			// 未设置账号成功时退出
			if (resultNum != Activity.RESULT_OK) {
				finish();
			} else {
				super.onActivityResult(requestCode, resultCode, result);
			}
		}
	}

	/**
	 * Called when a view has been clicked.
	 * 
	 * @param v
	 *            The view that was clicked.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		ObdeVexManager appState = getAppState();

		// All buttons do nothing unless the update service reports it is running.
		if (appState.updateService.isRunning()) {
			Intent intent = null;
			final int viewId = v.getId();
			switch (viewId) {
			// This case and main_tb_fav open LawBrowseActivity and differ only in the SearchType
			// extra.
			case R.id.main_tb_all_law: {
				if (!this.checkStorage()) {
					break;
				}

				int totalLawCount = appState.dbHelper.getDbNameCount();
				if (totalLawCount <= 0) {
					showDialog("当前未下载任何的法规！您想下载最新法规吗？", false, false);

				} else {
					intent = new Intent(MainActivity.this,
							LawBrowseActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("SearchType", 10);
					startActivity(intent);

				}
				break;
			}
			case R.id.main_tb_search_law: {
				intent = new Intent(MainActivity.this, LawSearchFormActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);

				break;
			}
			case R.id.main_tb_update_law:
				openUpdateActivity();
				break;
			case R.id.main_tb_fav: {
				if (!this.checkStorage())
					break;

				intent = new Intent(MainActivity.this, LawBrowseActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("SearchType", 20);
				startActivity(intent);
				break;
			}
			case R.id.main_tb_setting: {
				intent = new Intent(MainActivity.this, SettingActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);

				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Kept across repeated onCreate calls on the same instance, so tasks already started hold
		// a valid handler.
		if (handler == null) {
			handler = new MainHandler(this);
		}

		initializing = false;
		restoredState = false;
		// Recreated activities skip the startup prompts; see restoredState.
		if (savedInstanceState != null) {
			restoredState = savedInstanceState.getBoolean("IsSave", false);
		}
		// 设置屏幕显示
		setContentView(R.layout.main);

		int[] ids = { R.id.main_tb_all_law, R.id.main_tb_search_law,
				R.id.main_tb_update_law, R.id.main_tb_fav, R.id.main_tb_setting };
		// All five toolbar buttons share this activity as click listener and are told apart by id
		// in onClick.
		for (int ix = 0; ix < ids.length; ix++) {
			View view = findViewById(ids[ix]);
			view.setOnClickListener(this);
		}

		// 获取软件状态
		ObdeVexManager appState = getAppState();
		appState.init(MainActivity.this);
	}

	/**
	 * 当activity即将终止时做扫尾工作。
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy()
	{

		// Both tasks are stopped with exceptions ignored, so teardown always reaches the app state
		// release.
		try {
			if (dataInitTask != null) {
				dataInitTask.cancel();
				dataInitTask = null;
			}
		} catch (Exception ex) {
		}

		try {
			if (newLawCheckTask != null) {
				newLawCheckTask.stopTask();
				newLawCheckTask = null;
			}
		} catch (Exception ex) {
		}

		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}

		// 清空并释放软件状态对象
		getAppState().release();

		// 取消可能存在的浮动信息
		AppUtils.cancelToast(this);
		super.onDestroy();
	}

	/**
	 * 重写退出事件
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first press of back shows the exit prompt; false is returned in every case.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			String messageString = "确实要退出吗?";
			showMessage(messageString, true);
		}
		return false;
	}

	/**
	 * 应用被置入后台
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * 应用重新而启动
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	/**
	 * 应用重新获取焦点时
	 */
	@Override
	protected void onResume()
	{
		ObdeVexManager appState = getAppState();

		super.onResume();

		// Registering here and unregistering in onStop keeps onComplete callbacks limited to the
		// visible activity; the storage check then runs on every resume.
		appState.getStorageMonitor().addListener(this);
		appState.getStorageMonitor().register(this);
		this.checkStorage();
	}

	/**
	 * 保存activity状态
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// Read back in onCreate to set restoredState.
		bundle.putBoolean("IsSave", true);
	}

	/**
	 * onStop
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop()
	{
		ObdeVexManager appState = getAppState();

		// Undoes the registration made in onResume.
		appState.getStorageMonitor().removeListener(this);
		appState.getStorageMonitor().unregister(this);
		super.onStop();
	}
}
