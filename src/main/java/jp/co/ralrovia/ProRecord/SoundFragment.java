/*
 * Fragment for the box's sound settings: tone, reverb, effect, equalizer, transpose and a user
 * preset number from 0 to 7, split across two radio groups (0–3 and 4–7). Current values live in
 * the shared Globals application object. MidiCommand reads over the BleMidi link are followed by
 * the Set*Text methods, which redraw from those globals. Preset selection, the Save and Reset
 * dialogs and the Load menu item send commands to the box. A local broadcast receiver, active only
 * between onResume and onPause, reloads everything after a connect. onCreate must set globals
 * before onCreateView runs, and onCreateView sets mBleMidi, which every handler later uses.
 */
package jp.co.ralrovia.ProRecord;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

//サウンド設定
public class SoundFragment extends Fragment {
	/**
	 * Inflated layout. Every findViewById in the handlers, the receiver and SetPresetPosition goes
	 * through it, so it must be set in onCreateView before any of them run.
	 */
	private View rootView;
	
	// 引数を固定するためになるべく newInstance を利用する
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	/**
	 * Set in onCreateView from BleMidi.getInstance(). A null status() is treated as "not
	 * connected", and callers check it before sending to the box.
	 */
	private BleMidi mBleMidi;
	/**
	 * Cast from the Application in onCreate. Holds the box type, the current sound values and the
	 * preset index that this fragment draws from and writes when the preset changes.
	 */
	Globals globals;		//グローバル変数

	/**
	 * Value labels on the main screen. They are filled at the end of onCreateView and rewritten
	 * only through the Set*Text methods and the Bluetooth name updates.
	 */
	private TextView mTextViewTone,mTextViewReverb,mTextViewEffect,mTextViewEqalizer,mTextViewTranspose,mTextViewBluetooth;
	/**
	 * Button of radioGroup1 that is currently drawn dark gray, or null when the selection is in
	 * radioGroup2. SetPresetPosition keeps at most one of mRadioButton1 and mRadioButton2
	 * non-null.
	 */
	private RadioButton mRadioButton1;
	/**
	 * Holds buttons 1–4, which stand for preset indexes 0–3.
	 */
	private RadioGroup mRadioGroup1;
	private RadioButton mRadioButton2;
	/**
	 * Holds buttons 5–8, which stand for preset indexes 4–7.
	 */
	private RadioGroup mRadioGroup2;

	/**
	 * Kept as fields so SetPresetPosition and the listeners can detach and reattach the same
	 * instances while checking buttons from code.
	 */
	private RG1 rg1;
	private RG2 rg2;

	// インスタンス生成用
	public static SoundFragment newInstance(String param1, String param2) {
		// Builds the fragment with its two strings stored as arguments rather than passed to a
		// constructor.
		SoundFragment fragment = new SoundFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// globals is assigned here, before onCreateView and any handler reads it. This requires
		// the app's Application class to be Globals.
		super.onCreate(savedInstanceState);
		// Activityで定義したグローバル変数を呼び出す
		globals = (Globals)getActivity().getApplication(); // Activityで定義した
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds a single item with id 0, always shown in the action bar. onOptionsItemSelected
		// matches that id.
		super.onCreateOptionsMenu(menu, inflater);
		//サウンドのロードボタンの追加
		MenuItem item = menu.add( Menu.NONE, 0, Menu.NONE, R.string.Load );
		item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only id 0 (Load) does anything, yet true is returned for every item.
		switch ( item.getItemId() ) {
		case 0:
				// Handler() binds to the calling thread's looper. The menu callback runs on the
				// main thread, so the runnable can touch views; the read starts 100 ms later.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						// With no connection the Load item does nothing and shows no dialog.
						if(mBleMidi.status()==null){return;}

						final byte beforePreset = globals.soundPreset;	//元のユーザープリセットを保存しておく

						//ボタンを押したら、各種のサウンドデータを読み出す。ユーザープリセット番号もセットされる。
						if (load(true)){

							//読み出した各種サウンドデータでボタンを表示
							SetToneText(globals.tone);
							// Redraw happens only when every read succeeded.
							SetReverbText(globals.reverb);
							SetEffectText(globals.effect);
							SetEqalizerText(globals.eqNum);
							SetTransposeText(globals.transpose);

							//ユーザープリセットが変化した場合のみ変更する
							if(beforePreset!=globals.soundPreset){

								// SetPresetPosition detaches the radio listeners, so this redraw
								// does not send a preset change back to the box.
								SetPresetPosition(globals.soundPreset);				//変更されたユーザープリセット番号をセット
							}

						}
						else{
							// Any failed read shows this dialog. Values read before the failure
							// are not redrawn.
							new AlertDialog.Builder(getActivity())
								.setTitle(R.string.Error)
								.setMessage(R.string.Load_failed)
								.setPositiveButton(R.string.OK, null)
								.show();
						}

					}
				},100);

				break;
		}
		return true;
	}

	/**
	 * Reads tone, reverb, effect, transpose and EQ in that order and stops at the first failed
	 * read. Values read before a failure stay in globals. When all is true, the user preset number
	 * is read as well. For a ProScan box (MODEL_PROSCAN), nothing is read and the result is true, so callers
	 * redraw from the current globals.
	 */
	private boolean load(boolean all){
		//各種のサウンドデータを読み出す。
		//all = 真:なにもかも、偽:ユーザプリを除くすべて
		MidiCommand midi = new MidiCommand();

		if(globals.boxType==Constants.MODEL_PROSCAN){return true;}

		if(!midi.toneGet(mBleMidi))return false;
		if(!midi.reverbGet(mBleMidi))return false;
		if(!midi.effectGet(mBleMidi))return false;
		if(!midi.transposeGet(mBleMidi))return false;
		if(!midi.eqGet(mBleMidi))return false;

		//ユーザープリセット番号も読み出す
		if(all){
			if (!midi.soundPresetGet(mBleMidi)) return false;
		}

		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// All later view lookups in this fragment assume this layout.
		this.rootView = inflater.inflate(R.layout.fragment_sound, container, false);

		//　ロゴスペースの処理
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Screen height in dp. For example, 1920 px at density 3 gives 640 dp, which is above 621,
		// so the logo stays unless the font scale exceeds 1.14.
		float dpHeight = dm.heightPixels / dm.density;
		if (dpHeight<=621){
			rootView.findViewById(R.id.sound_logo_area).setVisibility(View.GONE);
		}else{
			// Falls back to 1 when the system font scale setting is absent.
			float fontScale = Settings.System.getFloat(getActivity().getContentResolver(), Settings.System.FONT_SCALE, 1);
			if (fontScale>1.14){
				rootView.findViewById(R.id.sound_logo_area).setVisibility(View.GONE);
			}
		}


		////////////
		//ユーザープリセットSAVE
		////////////
		((Button)rootView.findViewById(R.id.saveButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// With no connection the Save button opens no dialog.
				if(mBleMidi.status()==null){return;}

				// Positions 0–7 in this list are the same indexes stored in globals.soundPreset.
				final String[] Presets = {"1 (Start Preset)", "2", "3", "4", "5", "6", "7", "8",};

				final int currentPreset = globals.soundPreset;

				// Holds at most one index. It is seeded with the current preset, so pressing OK
				// without touching the list saves to the current slot.
				final List<Integer> checkedItems = new ArrayList<Integer>();          // 選択アイテム位置

				checkedItems.add(currentPreset);

				new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
						.setTitle(R.string.User_Preset)
						.setSingleChoiceItems(Presets, currentPreset, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing first keeps the list at a single entry.
								checkedItems.clear();
								checkedItems.add(Integer.valueOf(which));
							}
						})
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// 選択されたアイテム
								if (!checkedItems.isEmpty()) {

									// The chosen index, 0–7.
									int idx = checkedItems.get(0);

									// Connection is rechecked here because it may have dropped
									// while the dialog was open. The send is skipped if so, but
									// the local preset still changes below.
									if(mBleMidi.status()!=null){
										MidiCommand midi = new MidiCommand();
										midi.soundPresetSave(mBleMidi , (byte) idx);

									}

									//まだグローバルは変えていなかったので、今変える
									if(idx!=globals.soundPreset){
										globals.soundPreset = (byte) idx;
										SetPresetPosition(globals.soundPreset);
									}
								}

							}
						})
						.setNegativeButton(R.string.Cancel, null)
						.show();
			}
		});
		////////////
		//ユーザープリセットRESET
		////////////
		((Button)rootView.findViewById(R.id.resetButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Nine entries: indexes 0–7 are single presets, and index 8 means every preset.
				final String[] presetName = {"1 (Start Preset)","2","3","4","5","6","7","8","All User Presets",};

				final int currentPreset = globals.soundPreset;	//ユーザープリセットのセレクト

				final List<Integer> checkedItems = new ArrayList<Integer>();			// 選択アイテム位置

				// Seeds the selection with the current preset so OK alone resets that preset.
				checkedItems.add(currentPreset);			// 選択アイテム位置 (初期設定)

				new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
						// アラートダイアログのタイトルを設定します
						.setTitle(R.string.Select)
						.setSingleChoiceItems( presetName, currentPreset, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 選択しているアイテム位置の値を設定する
								checkedItems.clear();			// 選択アイテム位置
								checkedItems.add(Integer.valueOf(which));
							}
						})
						// オーケーボタンを追加
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								//////////////
								// OK PUSH
								//////////////

								if(!checkedItems.isEmpty()){

									// The chosen index, 0–8.
									int idx = checkedItems.get(0).intValue();

									MidiCommand midi = new MidiCommand();

									//選択したプリセット(全選択の場合はすべて)を初期値に戻す
									for(int p=0;p<8;p++){
										if(idx==8||idx==p){
											// Checked per preset, so a connection lost mid-loop
											// skips the remaining presets' commands. The globals
											// below are still overwritten.
											if(mBleMidi.status()!=null){

												// Table columns used for the box: 0 tone, 2–3
												// reverb, 4 effect switch, 5–6 effect, 8 transpose,
												// 9–13 equalizer. Columns 1 and 7 are only copied to
												// globals below.
												midi.toneSet(mBleMidi, Constants.soundPresetDefault[p][0]);
												// Spaces the commands 10 ms apart. This runs on the
												// main thread, so resetting all presets blocks it
												// for at least 8 × 5 × 10 = 400 ms.
												try { Thread.sleep(10); }
												catch (InterruptedException e) {Log.e("Error", "InterruptedException");}
												midi.reverbSet(mBleMidi, Constants.soundPresetDefault[p][2], Constants.soundPresetDefault[p][3]);
												try { Thread.sleep(10); }
												catch (InterruptedException e) {Log.e("Error", "InterruptedException");}
												// When column 4 is zero, the fixed pair 0x00, 0x01
												// is sent instead of columns 5 and 6.
												if(Constants.soundPresetDefault[p][4] == 0) {
													midi.effectSet(mBleMidi, (byte) 0x00, (byte) 0x01);
												}
												else {
													midi.effectSet(mBleMidi, Constants.soundPresetDefault[p][5], Constants.soundPresetDefault[p][6]);
												}
												try { Thread.sleep(10); }
												catch (InterruptedException e) {Log.e("Error", "InterruptedException");}
												midi.transposeSet(mBleMidi, Constants.soundPresetDefault[p][8]);
												try { Thread.sleep(10); }
												catch (InterruptedException e) {Log.e("Error", "InterruptedException");}
												midi.eqSet(mBleMidi, Constants.soundPresetDefault[p][9],Constants.soundPresetDefault[p][10],Constants.soundPresetDefault[p][11],Constants.soundPresetDefault[p][12],Constants.soundPresetDefault[p][13]);
												try { Thread.sleep(10); }
												catch (InterruptedException e) {Log.e("Error", "InterruptedException");}
												// Each preset's values are sent first and then
												// stored under slot p.
												midi.soundPresetSave(mBleMidi, (byte) p);
											}
										}
									}

									// After an all-reset the last save targeted slot 7, so the box
									// is sent the preset number that was active before the reset.
									if(idx==8){
										if(mBleMidi.status()!=null){
											//現在のプリセット番号をBOXに送る
											midi.soundPresetSet(mBleMidi , globals.soundPreset);
										}
									}
									else{
											//グローバルを変えたのでボタンを書き換える
										if(globals.soundPreset!=idx){
											//globalsを使って再定義
											globals.soundPreset = (byte) idx;
											SetPresetPosition(globals.soundPreset);
										}
									}

										// In both branches the current preset is now a slot that
										// was just reset, so its default row becomes the local
										// state. This happens even without a connection.
										byte preset = globals.soundPreset;

										{globals.tone = Constants.soundPresetDefault[preset][0];}
										{globals.reverb = Constants.soundPresetDefault[preset][1];}
										{globals.reverbMode = Constants.soundPresetDefault[preset][2];}
										{globals.reverbLevel = Constants.soundPresetDefault[preset][3];}
										{globals.effect = Constants.soundPresetDefault[preset][4];}
										{globals.effectMode = Constants.soundPresetDefault[preset][5];}
										{globals.effectLevel = Constants.soundPresetDefault[preset][6];}
										{globals.transpose = Constants.soundPresetDefault[preset][7];}
										{globals.transposeLevel = Constants.soundPresetDefault[preset][8];}
										{globals.eqNum = Constants.soundPresetDefault[preset][9];}
										{globals.lowEq = Constants.soundPresetDefault[preset][10];}
										{globals.lmidEq = Constants.soundPresetDefault[preset][11];}
										{globals.hmidEq = Constants.soundPresetDefault[preset][12];}
										{globals.highEq = Constants.soundPresetDefault[preset][13];}

										//各種サウンドデータでボタンを表示
										SetToneText(globals.tone);
										SetReverbText(globals.reverb);
										SetEffectText(globals.effect);
										SetEqalizerText(globals.eqNum);
										SetTransposeText(globals.transpose);

										SetPresetPosition(globals.soundPreset);				//変更されたユーザープリセット番号をセット

								}

							}
						})
						// キャンセルボタンを追加
						.setNegativeButton(R.string.Cancel, null)
						// アラートダイアログを表示します
						.show();

			}
		});

		////////////
		//音色
		////////////
		((LinearLayout)rootView.findViewById(R.id.tone_area)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// For a ProScan box, the sound sub-screens are not opened. The same check guards
				// the four handlers below.
				if(globals.boxType==Constants.MODEL_PROSCAN) return;
				// Shows the tone screen in place of this one, added to the back stack. Returning
				// re-runs onCreateView, which redraws from globals.
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.fragment_open_enter, R.anim.fragment_open_exit, R.anim.fragment_close_enter, R.anim.fragment_close_exit);
				transaction.replace(R.id.content, ToneFragment.newInstance("", ""));
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});

		////////////
		//リバーブ
		////////////
		((LinearLayout)rootView.findViewById(R.id.reverb_area)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(globals.boxType==Constants.MODEL_PROSCAN) return;
				// Same pattern as the tone area, opening the reverb screen.
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.fragment_open_enter, R.anim.fragment_open_exit, R.anim.fragment_close_enter, R.anim.fragment_close_exit);
				transaction.replace(R.id.content, ReverbFragment.newInstance("", ""));
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});

		////////////
		//エフェクト
		////////////
		((LinearLayout)rootView.findViewById(R.id.effect_area)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(globals.boxType==Constants.MODEL_PROSCAN) return;
				// Same pattern, opening the effect screen.
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.fragment_open_enter, R.anim.fragment_open_exit, R.anim.fragment_close_enter, R.anim.fragment_close_exit);
				transaction.replace(R.id.content, EffectFragment.newInstance("", ""));
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});

		////////////
		//イコライザ
		////////////
		((LinearLayout)rootView.findViewById(R.id.eqalizer_area)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(globals.boxType==Constants.MODEL_PROSCAN) return;
				// Same pattern, opening the equalizer screen.
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.fragment_open_enter, R.anim.fragment_open_exit, R.anim.fragment_close_enter, R.anim.fragment_close_exit);
				transaction.replace(R.id.content, EqalizerFragment.newInstance("", ""));
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});

		////////////
		//トランスポーズ
		////////////
		((LinearLayout)rootView.findViewById(R.id.transpose_area)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(globals.boxType==Constants.MODEL_PROSCAN) return;
				// Same pattern, opening the transpose screen.
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.fragment_open_enter, R.anim.fragment_open_exit, R.anim.fragment_close_enter, R.anim.fragment_close_exit);
				transaction.replace(R.id.content, TransposeFragment.newInstance("", ""));
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});

		////////////
		//	Bluetooth
		////////////
		((LinearLayout)rootView.findViewById(R.id.bluetooth_area)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without the location permission flag, tapping does nothing.
				if(!globals.permissionLocation){return;}

				BluetoothAdapter BLM = BluetoothAdapter.getDefaultAdapter();
				// A null default adapter means the device has no Bluetooth.
				if (BLM == null) {
					new android.app.AlertDialog.Builder(getActivity())
							.setTitle(R.string.Warning)
							.setMessage(R.string.Bluetooth_is_not)
							.setPositiveButton(R.string.OK, null)
							.show();
				}
				else{
					//Bluetooth on
					if (!BLM.isEnabled()) { //Bluetoothが無効になっている時
						// Asks the system to turn Bluetooth on. Request code 1 is passed on to
						// super in onActivityResult.
						Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(intent, 1);
					}
					else{
						// BLE ダイアログフラグメントの生成
						BleDialogFragment dialog = new BleDialogFragment();
						// Prepares the dialog's adapter before it is shown.
						dialog.setBluetoothAdapter();

						// Request code 110 routes the dialog's result to onActivityResult, which
						// shows the returned text as the device name.
						dialog.setTargetFragment(SoundFragment.this, 110);

						dialog.show(getFragmentManager(), "fire");
					}
				}
			}
		});

		//プリセットのラジオボタン

		mRadioGroup1 = rootView.findViewById(R.id.radioGroup1);	//ユーザープリセット番号
		mRadioGroup2 = rootView.findViewById(R.id.radioGroup2);	//ユーザープリセット番号

		//ユーザープリセットを読み出してセット
		int cp = globals.soundPreset;				//現在のユーザープリセット
		//番号をセット
		switch (cp){
			case 0:
				mRadioGroup1.check(R.id.radioButton1);
				break;
			case 1:
				mRadioGroup1.check(R.id.radioButton2);
				break;
			case 2:
				mRadioGroup1.check(R.id.radioButton3);
				break;
			case 3:
				mRadioGroup1.check(R.id.radioButton4);
				break;
			case 4:
				mRadioGroup2.check(R.id.radioButton5);
				break;
			case 5:
				mRadioGroup2.check(R.id.radioButton6);
				break;
			case 6:
				mRadioGroup2.check(R.id.radioButton7);
				break;
			case 7:
				mRadioGroup2.check(R.id.radioButton8);
				break;
		}

		// The group with no check returns -1, and findViewById(-1) yields no view. So for a preset
		// in 0–7 only the checked group's field is set.
		mRadioButton1 = rootView.findViewById(mRadioGroup1.getCheckedRadioButtonId());
		mRadioButton2 = rootView.findViewById(mRadioGroup2.getCheckedRadioButtonId());
		// Example: cp = 5 darkens button 6 in group 2.
		if(cp<=3)
			mRadioButton1.setTextColor(Color.parseColor("darkgray"));
		else
			mRadioButton2.setTextColor(Color.parseColor("darkgray"));

		//リスナー登録
		rg1 = new RG1();
		// Registered only after the initial check above, so drawing the saved preset does not
		// trigger a send and reload.
		mRadioGroup1.setOnCheckedChangeListener(rg1);
		rg2 = new RG2();
		mRadioGroup2.setOnCheckedChangeListener(rg2);

		// Activityでメニューアイテムの処理をする
		setHasOptionsMenu(true);

		// The runnables and dialogs above read mBleMidi only when they run later, so assigning it
		// here is early enough.
		mBleMidi = BleMidi.getInstance();

		//
		//　BLE
		//
		if (mBleMidi.status()!=null){
			// Reflects the connection at view creation. The broadcast receiver updates the icon
			// afterwards.
			rootView.findViewById(R.id.sound_imageView_ble).setVisibility(View.VISIBLE);
		}else{
			rootView.findViewById(R.id.sound_imageView_ble).setVisibility(View.GONE);
		}

		mTextViewTone = rootView.findViewById(R.id.textViewTone);
		mTextViewReverb = rootView.findViewById(R.id.textViewReverb);
		mTextViewEffect = rootView.findViewById(R.id.textViewEffect);
		mTextViewEqalizer = rootView.findViewById(R.id.textViewEqalizer);
		mTextViewTranspose = rootView.findViewById(R.id.textViewTranspose);
		mTextViewBluetooth = rootView.findViewById(R.id.textViewBluetooth);



		// For a ProScan box, every sound control is dimmed and disabled, and MainActivity
		// navigation is turned off.
		if(globals.boxType==Constants.MODEL_PROSCAN) {
			((TextView)rootView.findViewById(R.id.textViewTone_title)).setAlpha((float) 0.5);
			((TextView)rootView.findViewById(R.id.textViewReverb_title)).setAlpha((float) 0.5);
			((TextView)rootView.findViewById(R.id.textViewEffect_title)).setAlpha((float) 0.5);
			((TextView)rootView.findViewById(R.id.textViewEqualizer_title)).setAlpha((float) 0.5);
			((TextView)rootView.findViewById(R.id.textViewTranspose_title)).setAlpha((float) 0.5);

			mTextViewTone.setAlpha((float) 0.5);
			mTextViewReverb.setAlpha((float) 0.5);
			mTextViewEffect.setAlpha((float) 0.5);
			mTextViewEqalizer.setAlpha((float) 0.5);
			mTextViewTranspose.setAlpha((float) 0.5);

			((TextView)rootView.findViewById(R.id.textViewUserPreset_title)).setAlpha((float) 0.5);

			((RadioGroup)rootView.findViewById(R.id.radioGroup1)).setAlpha((float) 0.5);
			((RadioGroup)rootView.findViewById(R.id.radioGroup2)).setAlpha((float) 0.5);

			((RadioButton)rootView.findViewById(R.id.radioButton1)).setEnabled(false);
			((RadioButton)rootView.findViewById(R.id.radioButton2)).setEnabled(false);
			((RadioButton)rootView.findViewById(R.id.radioButton3)).setEnabled(false);
			((RadioButton)rootView.findViewById(R.id.radioButton4)).setEnabled(false);
			((RadioButton)rootView.findViewById(R.id.radioButton5)).setEnabled(false);
			((RadioButton)rootView.findViewById(R.id.radioButton6)).setEnabled(false);
			((RadioButton)rootView.findViewById(R.id.radioButton7)).setEnabled(false);
			((RadioButton)rootView.findViewById(R.id.radioButton8)).setEnabled(false);


			((Button)rootView.findViewById(R.id.saveButton)).setAlpha((float) 0.5);
			((Button)rootView.findViewById(R.id.saveButton)).setEnabled(false);
			((Button)rootView.findViewById(R.id.resetButton)).setAlpha((float) 0.5);
			((Button)rootView.findViewById(R.id.resetButton)).setEnabled(false);

			((MainActivity)getActivity()).navigation_enabled(false);		//全機能OFF
		}




		// Draws the values currently in globals without contacting the box.
		SetToneText(globals.tone);
		SetReverbText(globals.reverb);
		SetEffectText(globals.effect);
		SetEqalizerText(globals.eqNum);
		SetTransposeText(globals.transpose);

		String name = mBleMidi.getName();
		// Shows whatever name BleMidi reports at creation.
		mTextViewBluetooth.setText(name);

		return rootView;
	}

	public void SetToneText(byte p){
		// p must be a valid index into InstrumentName. A byte above 127 arrives negative.
		String name = Constants.InstrumentName[p];
		mTextViewTone.setText(name);
	}
	
	public void SetReverbText(byte p){
		// Any nonzero value shows ON.
		if (p==0) mTextViewReverb.setText(R.string.OFF);
		else mTextViewReverb.setText(R.string.ON);
	}

	public void SetEffectText(byte p){
		if (p==0) mTextViewEffect.setText(R.string.OFF);
		else mTextViewEffect.setText(R.string.ON);
	}

	public void SetEqalizerText(byte p){
		// Values 0–3 map to User, P1, P2 and P3. Any other value leaves the label unchanged.
		if (p==0) mTextViewEqalizer.setText(R.string.User);
		else if (p==1) mTextViewEqalizer.setText(R.string.P1);
		else if (p==2) mTextViewEqalizer.setText(R.string.P2);
		else if (p==3) mTextViewEqalizer.setText(R.string.P3);
	}

	public void SetTransposeText(byte p){
		// Any nonzero value shows ON.
		if (p==0) mTextViewTranspose.setText(R.string.OFF);
		else mTextViewTranspose.setText(R.string.ON);
	}

	/**
	 * Moves the preset highlight to p (0–7) without notifying the box. Both listeners are detached
	 * first, because clearCheck and check would otherwise fire RG1/RG2, sending soundPresetSet and
	 * reloading.
	 */
	public void SetPresetPosition(byte p){

		// The old highlighted button goes back to white before the group is cleared.
		mRadioGroup1.setOnCheckedChangeListener(null);
		if(mRadioButton1!=null){
			mRadioButton1.setTextColor(Color.parseColor("white"));
		}
		mRadioGroup1.clearCheck();

		mRadioGroup2.setOnCheckedChangeListener(null);
		if(mRadioButton2!=null){
			mRadioButton2.setTextColor(Color.parseColor("white"));
		}
		mRadioGroup2.clearCheck();

		//リスナー登録はしない
		switch (p){
			case 0:
				mRadioGroup1.check(R.id.radioButton1);
				break;
			case 1:
				mRadioGroup1.check(R.id.radioButton2);
				break;
			case 2:
				mRadioGroup1.check(R.id.radioButton3);
				break;
			case 3:
				mRadioGroup1.check(R.id.radioButton4);
				break;
			case 4:
				mRadioGroup2.check(R.id.radioButton5);
				break;
			case 5:
				mRadioGroup2.check(R.id.radioButton6);
				break;
			case 6:
				mRadioGroup2.check(R.id.radioButton7);
				break;
			case 7:
				mRadioGroup2.check(R.id.radioButton8);
				break;
		}

		// Example: p = 6 darkens button 7 in group 2 and sets mRadioButton1 to null, keeping at
		// most one highlighted field.
		if(p<=3){
			mRadioButton1 = ((RadioButton)rootView.findViewById(mRadioGroup1.getCheckedRadioButtonId()));
			mRadioButton1.setTextColor(Color.parseColor("darkgray"));
			mRadioButton2 = null;
		}
		else{
			mRadioButton2 = ((RadioButton)rootView.findViewById(mRadioGroup2.getCheckedRadioButtonId()));
			mRadioButton2.setTextColor(Color.parseColor("darkgray"));
			mRadioButton1 = null;
		}

		//リスナー再登録
		mRadioGroup1.setOnCheckedChangeListener(rg1);
		mRadioGroup2.setOnCheckedChangeListener(rg2);

	}



	////////////
	//メッセージ受信
	///////////
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			boolean connect = intent.getBooleanExtra("Connect", false);

			if(connect)
			{
				rootView.findViewById(R.id.sound_imageView_ble).setVisibility(View.VISIBLE);

				//接続テキストを暗くする
				mTextViewBluetooth.setTextColor(Color.rgb(211,211,211));

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						// Rechecked because the connection may drop during the one-second delay.
						if(mBleMidi.status()==null) return;

						MidiCommand midi = new MidiCommand();

						//Version取得
						if(!midi.verGet(mBleMidi)) return;
						//HardInfo取得
						if(!midi.hardInfoGet(mBleMidi)) return;
						MainActivity activity = (MainActivity)getActivity();

						//サウンドデータ取得可能か
						if(globals.boxType==Constants.MODEL_PROSCAN) {
							mTextViewTone.setAlpha((float) 0.5);
							mTextViewReverb.setAlpha((float) 0.5);
							mTextViewEffect.setAlpha((float) 0.5);
							mTextViewEqalizer.setAlpha((float) 0.5);
							mTextViewTranspose.setAlpha((float) 0.5);

							((TextView)rootView.findViewById(R.id.textViewTone_title)).setAlpha((float) 0.5);
							((TextView)rootView.findViewById(R.id.textViewReverb_title)).setAlpha((float) 0.5);
							((TextView)rootView.findViewById(R.id.textViewEffect_title)).setAlpha((float) 0.5);
							((TextView)rootView.findViewById(R.id.textViewEqualizer_title)).setAlpha((float) 0.5);
							((TextView)rootView.findViewById(R.id.textViewTranspose_title)).setAlpha((float) 0.5);

							((TextView)rootView.findViewById(R.id.textViewUserPreset_title)).setAlpha((float) 0.5);

							((RadioGroup)rootView.findViewById(R.id.radioGroup1)).setAlpha((float) 0.5);
							((RadioGroup)rootView.findViewById(R.id.radioGroup2)).setAlpha((float) 0.5);

							((RadioButton)rootView.findViewById(R.id.radioButton1)).setEnabled(false);
							((RadioButton)rootView.findViewById(R.id.radioButton2)).setEnabled(false);
							((RadioButton)rootView.findViewById(R.id.radioButton3)).setEnabled(false);
							((RadioButton)rootView.findViewById(R.id.radioButton4)).setEnabled(false);
							((RadioButton)rootView.findViewById(R.id.radioButton5)).setEnabled(false);
							((RadioButton)rootView.findViewById(R.id.radioButton6)).setEnabled(false);
							((RadioButton)rootView.findViewById(R.id.radioButton7)).setEnabled(false);
							((RadioButton)rootView.findViewById(R.id.radioButton8)).setEnabled(false);


							((Button)rootView.findViewById(R.id.saveButton)).setAlpha((float) 0.5);
							((Button)rootView.findViewById(R.id.saveButton)).setEnabled(false);
							((Button)rootView.findViewById(R.id.resetButton)).setAlpha((float) 0.5);
							((Button)rootView.findViewById(R.id.resetButton)).setEnabled(false);

							activity.navigation_enabled(false);

							return;		//サウンドデータ取得なし、終了
						}
						else{
							// Restores full opacity and enables the controls, undoing a dim left
							// by an earlier ProScan connection or by onCreateView.
							mTextViewTone.setAlpha((float) 1);
							mTextViewReverb.setAlpha((float) 1);
							mTextViewEffect.setAlpha((float) 1);
							mTextViewEqalizer.setAlpha((float) 1);
							mTextViewTranspose.setAlpha((float) 1);

							((TextView)rootView.findViewById(R.id.textViewTone_title)).setAlpha((float) 1);
							((TextView)rootView.findViewById(R.id.textViewReverb_title)).setAlpha((float) 1);
							((TextView)rootView.findViewById(R.id.textViewEffect_title)).setAlpha((float) 1);
							((TextView)rootView.findViewById(R.id.textViewEqualizer_title)).setAlpha((float) 1);
							((TextView)rootView.findViewById(R.id.textViewTranspose_title)).setAlpha((float) 1);

							((TextView)rootView.findViewById(R.id.textViewUserPreset_title)).setAlpha((float) 1);


							((RadioGroup)rootView.findViewById(R.id.radioGroup1)).setAlpha((float) 1);
							((RadioGroup)rootView.findViewById(R.id.radioGroup2)).setAlpha((float) 1);

							((RadioButton)rootView.findViewById(R.id.radioButton1)).setEnabled(true);
							((RadioButton)rootView.findViewById(R.id.radioButton2)).setEnabled(true);
							((RadioButton)rootView.findViewById(R.id.radioButton3)).setEnabled(true);
							((RadioButton)rootView.findViewById(R.id.radioButton4)).setEnabled(true);
							((RadioButton)rootView.findViewById(R.id.radioButton5)).setEnabled(true);
							((RadioButton)rootView.findViewById(R.id.radioButton6)).setEnabled(true);
							((RadioButton)rootView.findViewById(R.id.radioButton7)).setEnabled(true);
							((RadioButton)rootView.findViewById(R.id.radioButton8)).setEnabled(true);


							((Button)rootView.findViewById(R.id.saveButton)).setAlpha((float) 1);
							((Button)rootView.findViewById(R.id.saveButton)).setEnabled(true);
							((Button)rootView.findViewById(R.id.resetButton)).setAlpha((float) 1);
							((Button)rootView.findViewById(R.id.resetButton)).setEnabled(true);

							activity.navigation_enabled(true);
						}

						// Same order as load(true). Any failure returns before redrawing, so the
						// screen keeps its previous values.
						if(!midi.toneGet(mBleMidi))return;
						if(!midi.reverbGet(mBleMidi))return;
						if(!midi.effectGet(mBleMidi))return;
						if(!midi.transposeGet(mBleMidi))return;
						if(!midi.eqGet(mBleMidi))return;
						if(!midi.soundPresetGet(mBleMidi)) return;


						//読み出した各種サウンドデータでボタンを表示
						SetToneText(globals.tone);
						SetReverbText(globals.reverb);
						SetEffectText(globals.effect);
						SetEqalizerText(globals.eqNum);
						SetTransposeText(globals.transpose);

						// Moves the highlight to the preset read from the box without firing the
						// listeners.
						SetPresetPosition(globals.soundPreset);

					}
				},1000);

			}
			else
			{
				rootView.findViewById(R.id.sound_imageView_ble).setVisibility(View.GONE);
			}

			// Runs for connects and disconnects alike.
			String name = mBleMidi.getName();
			mTextViewBluetooth.setText(name);

		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Uses the application context. Paired with onPause, so the receiver is only active while
		// the fragment is resumed.
		LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(mMessageReceiver, new IntentFilter("BLE_MIDI"));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Must match the instance registered in onResume.
		LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);
	}


	////////////
	// radioGroup1 処理
	////////////
	private class RG1 implements RadioGroup.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {


			// -1 arrives when a group is cleared. Clearing is done with listeners detached, and
			// this guard covers any other clear.
			if(checkedId==-1) return;
			if(mRadioButton1!=null){
				mRadioButton1.setTextColor(Color.parseColor("white"));
			}

			mRadioButton1 = rootView.findViewById(checkedId);
			// The index comes from the button label, which must be a number. Label "3" gives p =
			// 2.
			int p = Integer.parseInt(mRadioButton1.getText().toString())-1;
			mRadioButton1.setTextColor(Color.parseColor("darkgray"));

			// globals.soundPreset still holds the previous preset here. A value of 4 or more means
			// the highlight is moving out of group 2, which is cleared with its listener detached.
			if(globals.soundPreset>=4) {
				mRadioGroup2.setOnCheckedChangeListener(null);
				mRadioGroup2.clearCheck();
				mRadioButton2.setTextColor(Color.parseColor("white"));
				mRadioButton2 = null;
				mRadioGroup2.setOnCheckedChangeListener(rg2);
			}

			// Stored before the delayed runnable, which reads it when it runs.
			globals.soundPreset = (byte)p;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					if(mBleMidi.status()==null){return;}

					MidiCommand midi = new MidiCommand();
					midi.soundPresetSet(mBleMidi , globals.soundPreset);			//現在のプリセット番号をBOXに送る

					//各種サウンドデータを読み出す。
					if(load(false)){
						SetToneText(globals.tone);
						SetReverbText(globals.reverb);
						SetEffectText(globals.effect);
						SetEqalizerText(globals.eqNum);
						SetTransposeText(globals.transpose);
					}
				}
			}, 100);

		}
	}
	////////////
	// radioGroup2 処理
	////////////
	private class RG2 implements RadioGroup.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			if(checkedId==-1) return;
			if(mRadioButton2!=null){
				mRadioButton2.setTextColor(Color.parseColor("white"));
			}
			mRadioButton2 = rootView.findViewById(checkedId);
			// Label "6" gives p = 5.
			int p = Integer.parseInt(mRadioButton2.getText().toString())-1;
			mRadioButton2.setTextColor(Color.parseColor("darkgray"));

			// Still the previous preset, so 3 or less means the highlight is leaving group 1.
			if(globals.soundPreset<=3){
				mRadioGroup1.setOnCheckedChangeListener(null);
				mRadioGroup1.clearCheck();
				mRadioButton1.setTextColor(Color.parseColor("white"));
				mRadioButton1 = null;
				mRadioGroup1.setOnCheckedChangeListener(rg1);
			}

			globals.soundPreset = (byte)p;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					if(mBleMidi.status()==null){return;}

					MidiCommand midi = new MidiCommand();
					midi.soundPresetSet(mBleMidi , globals.soundPreset);			//現在のプリセット番号をBOXに送る

					//各種サウンドデータを読み出す。
					if(load(false)){
						SetToneText(globals.tone);
						SetReverbText(globals.reverb);
						SetEffectText(globals.effect);
						SetEqalizerText(globals.eqNum);
						SetTransposeText(globals.transpose);
					}
				}
			}, 100);

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 110, the BLE dialog's result, is handled here. Everything else goes to
		// super.
		if (requestCode != 110){
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		if ( resultCode == Activity.RESULT_OK ){
			// On RESULT_OK the dialog's EXTRA_TEXT replaces the Bluetooth name label.
			String Text = data.getStringExtra(android.content.Intent.EXTRA_TEXT);
			mTextViewBluetooth.setText(Text);

		}
	}

}
