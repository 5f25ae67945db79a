/*
 * Shows the user's account screen: login state, profile fields (nickname, gender, birthday,
 * mobile), app version, about page and update check. Profile values are mirrored between the views
 * and the private "data" SharedPreferences, which checkLogin reads at startup and which logout
 * overwrites with empty strings. Login results arrive through local broadcasts handled by
 * mReceiver, which parses them, fills the views and saves them. Profile edits are made in dialogs,
 * shown on screen and saved to preferences at once, and sent on through the Fill*Task classes
 * using the stored userID.
 */
package com.velleto.xcam.ui.fragment;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velleto.xcam.R;
import com.velleto.xcam.activity.AboutUsActivity;
import com.velleto.xcam.activity.LoginActivity;
import com.velleto.xcam.activity.RegActivity;
import com.velleto.xcam.task.CheckVersionCodeTask;
import com.velleto.xcam.task.FillBirthdayTask;
import com.velleto.xcam.task.FillGenderTask;
import com.velleto.xcam.task.FillNickNameTask;
import com.velleto.xcam.task.LoginWxTask;
import com.velleto.xcam.utils.MyUtils;

public class MainUserFragment extends Fragment implements View.OnClickListener {

	private View view;
	private TextView versionTextView;
	private TextView loginOrRegisterTextView;
	private RelativeLayout loginRelativeLayout;
	private Button logOutButton;

	private RelativeLayout aboutUsRelativeLayout;
	private Button detectionUpdateButton;

	/**
	 * Set by setLogin and the Login broadcast and cleared by logout; every profile click checks it
	 * before opening an editor.
	 */
	private boolean isLogin;

	/**
	 * Account id passed to every Fill*Task; it comes from preferences, the UserID broadcast or the
	 * Login result string.
	 */
	private String userID;

	private TextView nickNameTextView;
	private TextView sexTextView;
	private TextView birthdayTextView;
	private TextView mobileTextView;
	/**
	 * Holds the gender chosen so far in the open gender dialog; showSexDialog resets it each time.
	 */
	private String sex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across calls, so the lookups, listeners and receiver
		// registration below run only on the first call; later calls return the same view
		// untouched.
		if (view != null) {
			return view;
		} else {
			view = inflater.inflate(R.layout.main_user_fragment, container,
					false);
		}

		versionTextView = (TextView) view.findViewById(R.id.versionTextView);
		versionTextView
				.setText(MyUtils.getAppVersionName(getActivity()));

		loginOrRegisterTextView = (TextView) view
				.findViewById(R.id.loginOrRegisterTextView);
		loginRelativeLayout = (RelativeLayout) view
				.findViewById(R.id.loginRelativeLayout);
		loginRelativeLayout.setOnClickListener(this);

		logOutButton = (Button) view.findViewById(R.id.logOutButton);
		logOutButton.setVisibility(View.GONE);
		logOutButton.setOnClickListener(this);

		nickNameTextView = (TextView) view.findViewById(R.id.nickNameTextView);
		nickNameTextView.setOnClickListener(this);
		sexTextView = (TextView) view.findViewById(R.id.sexTextView);
		sexTextView.setOnClickListener(this);
		birthdayTextView = (TextView) view.findViewById(R.id.birthdayTextView);
		birthdayTextView.setOnClickListener(this);
		mobileTextView = (TextView) view.findViewById(R.id.mobileTextView);
		mobileTextView.setOnClickListener(this);

		aboutUsRelativeLayout = (RelativeLayout) view
				.findViewById(R.id.aboutUsRelativeLayout);
		aboutUsRelativeLayout.setOnClickListener(this);

		detectionUpdateButton = (Button) view
				.findViewById(R.id.detectionUpdateButton);
		detectionUpdateButton.setOnClickListener(this);

		// The receiver is registered before checkLogin and stays registered until onDestroy, so
		// broadcasts are handled even while the view is off screen.
		regReceiver();

		checkLogin();

		return view;
	}

	/**
	 * Restores a saved session: a non-null, non-empty userID means logged in. Logout writes ""
	 * rather than removing keys, so the empty check is what reports a logged-out user.
	 */
	private void checkLogin() {
		SharedPreferences pref = getActivity().getSharedPreferences("data",
				Context.MODE_PRIVATE);
		String userID = pref.getString("userID", null);
		if (userID != null && !"".equals(userID)) {
			// setLogin is what sets isLogin here; without it the profile views would keep showing
			// the please-login dialog.
			setLogin(getString(R.string.logged_in));
			this.userID = userID;
			String nickName = pref.getString("nickName", null);
			String sex = pref.getString("sex", null);
			String mobile = pref.getString("mobile", null);
			String birthday = pref.getString("birthday", null);
			nickNameTextView.setText(nickName);
			sexTextView.setText(sex);
			mobileTextView.setText(mobile);
			birthdayTextView.setText(birthday);
		}

	}

	private void regReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.velleto.xcam.ui.fragment.MainUserFragment.WXcode");
		intentFilter.addAction("com.velleto.xcam.ui.fragment.MainUserFragment.Login");
		intentFilter.addAction("com.velleto.xcam.ui.fragment.MainUserFragment.UserID");
		intentFilter.addAction("com.velleto.xcam.ui.fragment.MainUserFragment.Mobile");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, intentFilter);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A Wx code starts LoginWxTask, which receives this fragment and can call back into
			// its public setters.
			if ("com.velleto.xcam.ui.fragment.MainUserFragment.WXcode"
					.equals(action)) {
				// 获取用户微信code
				String code = intent.getStringExtra("WXcode");
				new LoginWxTask(MainUserFragment.this,getActivity()).execute(code);
			} else if ("com.velleto.xcam.ui.fragment.MainUserFragment.UserID".equals(action)) {
				// 获取用户ID
				userID = intent.getStringExtra("UserID");
				// 昵称和性别不可点击，生日和手机号可点击
				nickNameTextView.setOnClickListener(null);
				sexTextView.setOnClickListener(null);
				birthdayTextView.setOnClickListener(MainUserFragment.this);
				mobileTextView.setOnClickListener(MainUserFragment.this);
				String mobile=intent.getStringExtra("mobile");
				SharedPreferences pref = getActivity().getSharedPreferences("data",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("userID", userID);
				editor.putString("mobile", mobile);
				editor.commit();
				
			} else if ("com.velleto.xcam.ui.fragment.MainUserFragment.Mobile".equals(action)) {
				// Only fills the mobile number when the view is empty; a number already shown is
				// never overwritten by this broadcast.
				String mobile=mobileTextView.getText().toString();
				if (!"".equals(mobile)&&mobile!=null) {return;}
				mobile = intent.getStringExtra("mobile");
				mobileTextView.setText(mobile);
				SharedPreferences pref = getActivity().getSharedPreferences(
						"data", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("mobile", mobile);
				editor.commit();
			} else if ("com.velleto.xcam.ui.fragment.MainUserFragment.Login".equals(action)) {
				//设置控件为可用
				nickNameTextView.setOnClickListener(MainUserFragment.this);
				sexTextView.setOnClickListener(MainUserFragment.this);
				birthdayTextView.setOnClickListener(MainUserFragment.this);
				mobileTextView.setOnClickListener(MainUserFragment.this);
				//获取用户信息
				isLogin = true;
				setLogin(getString(R.string.logged_in));

				// The result is a ';'-separated list read by position: index 1 is the id, and 2 to
				// 5 are NickName, Gender, PhoneNumber and Birthday as key=value. For
				// "x;UserID=42;NickName=;Gender=male;PhoneNumber=;Birthday=1990-1-1", userID
				// becomes "42" and sex becomes "male".
				String result = intent.getStringExtra("result");
				String[] results = result.split(";");

				userID = results[1].split("=")[1];

				// An empty field such as "NickName=" is skipped, so its view keeps its old text,
				// yet "" is still saved to preferences below.
				String nickName = "";
				if (!"NickName=".equals(results[2])) {
					nickName = results[2].split("=")[1];
					nickNameTextView.setText(nickName);
				}
				String sex = "";
				if (!"Gender=".equals(results[3])) {
					sex = results[3].split("=")[1];
					sexTextView.setText(sex);
				}
				String mobile = "";
				if (!"PhoneNumber=".equals(results[4])) {
					mobile = results[4].split("=")[1];
					mobileTextView.setText(mobile);
				}
				String birthday = "";
				if (!"Birthday=".equals(results[5])) {
					birthday = results[5].split("=")[1];
					birthdayTextView.setText(birthday);
				}
				SharedPreferences pref = getActivity().getSharedPreferences("data",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("userID", userID);
				editor.putString("nickName", nickName);
				editor.putString("sex", sex);
				editor.putString("mobile", mobile);
				editor.putString("birthday", birthday);
				editor.commit();
			} 
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loginRelativeLayout: 
			// Tapping the login row when already logged in does nothing.
			if (!isLogin) {
				getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.logOutButton: 
			logOut(v);
			break;
		case R.id.aboutUsRelativeLayout: 
			getActivity().startActivity(new Intent(getActivity(), AboutUsActivity.class));
			break;
		case R.id.detectionUpdateButton: 
			// The true flag and the current version code are passed to CheckVersionCodeTask; what
			// they change is decided there.
			new CheckVersionCodeTask(getActivity(), true).execute(MyUtils.getAppVersionCode(getActivity()));
			break;
		case R.id.nickNameTextView:
			if (!isLogin) {
				showLoginDialog();
				return;
			}
			showNickNameDialog();
			break;
		case R.id.sexTextView:
			if (!isLogin) {
				showLoginDialog();
				return;
			}
			showSexDialog();
			break;
		case R.id.birthdayTextView:
			if (!isLogin) {
				showLoginDialog();
				return;
			}
			// Opening date is 1990-01-01; DatePickerDialog months are zero-based, so 0 is January.
			int year = 1990;
			int month = 0;
			int day = 1;
			DatePickerDialog datePickerDialog = new DatePickerDialog(
					getActivity(), new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// Adds 1 back to the zero-based month and does not pad with zeros, so
							// picking 5 March 2001 gives "2001-3-5".
							String date = year + "-" + (monthOfYear + 1) + "-"
									+ dayOfMonth;
							// The birthday is shown and saved locally before the server task runs,
							// so the local copy changes even if the task fails.
							setBirthday(date);							
							new FillBirthdayTask(MainUserFragment.this,getActivity()).execute(userID, date);
						}
					}, year, month, day);
			datePickerDialog.show();
			break;
		case R.id.mobileTextView:
			if (!isLogin) {
				showLoginDialog();
				return;
			}
			String mobile=mobileTextView.getText().toString();
			// Verification is offered only while no mobile number is shown; a non-empty number
			// makes the tap do nothing.
			if (!"".equals(mobile)&&mobile!=null) {return;}
			Intent in = new Intent(getActivity(), RegActivity.class);
			in.putExtra("title", getString(R.string.verification_handset));
			startActivity(in);					
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration made in onCreateView.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	public void logOut(View v) {

		// 创建退出确认提示框
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());  
		builder.setTitle(getString(R.string.prompt));
		builder.setNegativeButton(getString(R.string.cancel), null);
		// Only the confirm button logs out; cancel just closes the dialog, and the dialog cannot
		// be dismissed any other way.
		builder.setPositiveButton(getString(R.string.log_out),
				new DialogInterface.OnClickListener() {
					@Override
							public void onClick(DialogInterface dialog, int which) {
						isLogin = false;
						loginOrRegisterTextView
								.setText(getString(R.string.login_or_register));
						nickNameTextView.setText("");
						sexTextView.setText("");
						birthdayTextView.setText("");
						mobileTextView.setText("");
						logOutButton.setVisibility(View.GONE);
						// Keys are overwritten with "" instead of being removed, which checkLogin
						// reads as logged out on the next start.
						SharedPreferences pref = getActivity()
								.getSharedPreferences("data",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("access_token", "");
						editor.putString("refresh_token", "");
						editor.putString("openid", "");
						editor.putString("userID", "");
						editor.putString("nickName", "");
						editor.putString("sex", "");
						editor.putString("mobile", "");
						editor.putString("birthday", "");
						editor.commit();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Marks the session as logged in and shows the logout button; the text passed in is shown on
	 * the login row.
	 */
	public void setLogin(String login) {
		isLogin = true;
		loginOrRegisterTextView.setText(login);
		logOutButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Updates the view and saves the value to preferences without starting a server task.
	 */
	public void setNickName(String nickName) {
		nickNameTextView.setText(nickName);
		SharedPreferences pref = getActivity().getSharedPreferences("data",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("nickName", nickName);
		editor.commit();
	}

	public void setSex(String sex) {
		sexTextView.setText(sex);
		SharedPreferences pref = getActivity().getSharedPreferences("data",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("sex", sex);
		editor.commit();
	}

	public void setBirthday(String birthday) {
		birthdayTextView.setText(birthday);
		SharedPreferences pref = getActivity().getSharedPreferences("data",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("birthday", birthday);
		editor.commit();
	}
	
	/**
	 * Changes only the view; unlike the other setters it does not write to preferences.
	 */
	public void setMobile(String mobile) {
		mobileTextView.setText(mobile);
	}

	private void showSexDialog() {
		// Resets the choice to male to match the preselected index 0, so confirming without
		// tapping an item saves male.
		sex = getString(R.string.male);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.please_choose_gender));
		final String genders[] = { getString(R.string.male),
				getString(R.string.female), getString(R.string.unknown) };
		builder.setSingleChoiceItems(genders, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sex = genders[which];
			}
		});
		// 创建一个按钮摁下的监听
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			// One listener handles both buttons; only the positive button shows, sends and saves
			// the choice.
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					sexTextView.setText(sex);
					new FillGenderTask(MainUserFragment.this,getActivity()).execute(userID, sex);
					SharedPreferences pref = getActivity().getSharedPreferences("data",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("sex", sex);
					editor.commit();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				default:
					break;
				}
			}
		};
		builder.setPositiveButton(getString(R.string.determine), listener);
		builder.setNegativeButton(getString(R.string.cancel), listener);
		builder.show();
	}

	private void showLoginDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.prompt));
		builder.setMessage(getString(R.string.please_login_first));
		builder.setPositiveButton( getString(R.string.determine), null);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	private void showNickNameDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.user_ps1));
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.nickname_dialog, null);
		final EditText editText = (EditText) view.findViewById(R.id.editText);
		builder.setView(view);
		builder.setPositiveButton(getString(R.string.determine), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Any text is accepted, including an empty string, and it is shown, sent
						// and saved as entered.
						String nickName=editText.getText().toString();
						nickNameTextView.setText(nickName);
						new FillNickNameTask(MainUserFragment.this,getActivity()).execute(userID,nickName);
						SharedPreferences pref = getActivity().getSharedPreferences("data",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("nickName", nickName);
						editor.commit();
					}
				});
		builder.setNegativeButton(getString(R.string.cancel),  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}
	

}
