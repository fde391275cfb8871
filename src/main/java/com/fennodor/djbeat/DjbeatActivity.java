/*
 * Runs a sixteen-step beat grid with four rows. Tapping a cell marks it, and tapping one of 22
 * sound pads writes that pad's sound number into the marked cell and plays it. Play schedules each
 * filled cell as a Handler message timed by its step. Each of the 88 sounds has its own SoundPool,
 * which is released and rebuilt after each play and rebuilt all together when the output stream
 * changes. Grids are stored in numbered SharedPreferences slots or posted to and fetched from a
 * web service as JSON, with the network calls on worker threads. The playing, editing, saving and
 * loading code all share the row arrays data to data3.
 */
package com.fennodor.djbeat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the 22 sound pads and the 64 grid cells. Every other button gets
 * its own listener in onCreate.
 */
public class DjbeatActivity extends Activity implements View.OnClickListener {
	private static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	/**
	 * Step length in milliseconds. The Handler uses it for loop repeats and pool releases. It
	 * starts at 200 and CalcBpm changes it. playDemo spaces its first pass by a fixed 200 ms.
	 */
	int					intevals;
	/**
	 * Position in CalcBpm's four-tempo cycle. init resets it to 0 but leaves intevals unchanged.
	 */
	int					bpmIndex;
	/**
	 * Grid cell waiting for a sound, or -1 for none. Row A uses 0..15, B 100..115, C 1000..1015
	 * and D 10000..10015, so fillSel decodes from the highest range down.
	 */
	int					cursel;
	int					seltar;	
	/**
	 * Pad view ID for each sound number 0..87. Sounds n, n+22, n+44 and n+66 share one view, so
	 * the sets reuse the same 22 pads.
	 */
	int[]				resid;
	/**
	 * The 22 pad buttons of the current set, rebound by load_set each time the set changes.
	 */
	Button[]			mBtn;
	/**
	 * Cell buttons of row A, indexed by step 0..15. The four cell arrays run parallel to data,
	 * data1, data2 and data3.
	 */
	ImageButton[]		mBtn_rec;
	ImageButton[]		mBtn_rec1;
	ImageButton[]		mBtn_rec2;
	ImageButton[]		mBtn_rec3;
	TableRow			mMenu1;
	TableRow			mMenu2;
	Button				mBtnSwitch1;
	Button				mBtnSwitch2;
	Button				mBtnPlay;
	Button				mBtnSpeaker;
	Button				mBtnTuto;
	Button				mBtnEarPhone;
	Button				mBtnStop;
	Button				mBtnQuit;
	Button				mBtnUndo;
	Button				mBtnClear;
	Button				mBtnLoop;
	Button				mBtnBpm;
	Button				mBtnShare;
	Button				mBtnSave;
	Button				mBtnLoad;
	Button				mBtnWebLoad;
	Button				mBtnSet1;
	Button				mBtnSet2;
	Button				mBtnSet3;
	Button				mBtnSet4;
	EditText			mEdtList;
	EditText			mEdtNum;
	/**
	 * Row A cell values: -1 for empty, 0..87 for a sound number, or that value plus 100 while the
	 * cell is selected, so 99 is a selected empty cell.
	 */
	int[]				data;
	int[]				data1;
	int[]				data2;
	int[]				data3;
	/**
	 * One SoundPool per sound number, indexed like ResSnd. The Handler releases and rebuilds a
	 * pool after its sound plays.
	 */
	SoundPool[]			pool;
	MediaPlayer			player;
	/**
	 * Sample ID of sound i inside pool[i] once remapSoundPool or releasepool has run. init first
	 * fills it with raw resource IDs.
	 */
	int[]				ResSnd;
	/**
	 * Raw resource ID of each sound. It is kept so a pool can load its sound again after ResSnd
	 * has been overwritten with sample IDs.
	 */
	int[]				ori_ResSnd;
	int					snds;
	/**
	 * Background colour per sound number. load_set reads it only for the first nine pads of the
	 * active set.
	 */
	int[]				pallete;
	/**
	 * While true, each step the Handler plays schedules itself again one bar of 16 intervals
	 * later. init, Stop, onPause and onDestroy clear it.
	 */
	boolean 			modeLoop;
	/**
	 * Stream type for every new SoundPool. Startup matches speaker mode.
	 */
	int					speakerStype;
	AdView 				adView;
	/**
	 * 0 selects the English layouts and messages, and any other value the Korean ones. Only the
	 * help dialog's two buttons change it.
	 */
	int 				language 	= 0;
	/**
	 * Active sound set, 0..3. The pads then carry sounds mode*22 to mode*22+21.
	 */
	int					mode		= 0;
	/**
	 * Last tapped cell, for undo: 10000 plus the step for row A, 20000 for B, 30000 for C, 40000
	 * for D, or -1 for none.
	 */
	int					lastSel		= -1;
	boolean				isFirst		= true;
	JSONArray			jArray;
	JSONArray			jArray2;
	JSONObject			json_data;
	JSONObject			m_data;
	/**
	 * Connection state shared by load_lists and send. Both methods are synchronized on the
	 * activity, so one worker thread cannot overwrite another's request.
	 */
	HttpClient			httpclient;
	HttpPost			httppost;
	HttpResponse		response;
	HttpEntity			entity;
	InputStream			is;
	BufferedReader		reader;
	URL					url;
	HttpURLConnection	conn;
	StringBuilder		sb;
	/**
	 * Text shown in the load dialogs and parsed by load_content. It keeps its previous content
	 * when a fetch fails, and is empty before any.
	 */
	String				result = "";
	
	/**
	 * Order matters here. resid and the four cell arrays are allocated before init fills them, and
	 * listeners are attached only after init has assigned the button fields they use.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		// Launches the splash screen over this activity before it builds its own layout.
		startActivity(new Intent(this, SplashActivity.class));
		super.onCreate(savedInstanceState);	
		// Set before init, because init's remapSoundPool builds every pool on this stream type.
		speakerStype = AudioManager.STREAM_RING;
		intevals = 200;
		cursel = -1;
		seltar = -1;
		// One slot for each sound number 0..87.
		resid = new int[87+1];
		
		// Both layouts must hold the same view IDs, since init looks every view up by ID.
		if (language == 0)
			setContentView(R.layout.main);
		else
			setContentView(R.layout.main_kor);			
		
		initialize();		
		// Adds a banner ad to the end of mainLayout and requests an ad for it.
		adView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);
        LinearLayout layout = (LinearLayout)findViewById(R.id.mainLayout);
        layout.addView(adView);
        adView.loadAd(new AdRequest());
		
        // Must exist before init, which fills these arrays with the cell views.
        mBtn_rec = new ImageButton[16];
		mBtn_rec1 = new ImageButton[16];
		mBtn_rec2 = new ImageButton[16];
		mBtn_rec3 = new ImageButton[16];
		
		init();
		// The two menu rows take the same place, so showing one hides the other.
		mBtnSwitch1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mMenu2.setVisibility(View.GONE);
				mMenu1.setVisibility(View.VISIBLE);			
			}
		});
		
		mBtnSwitch2.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				mMenu1.setVisibility(View.GONE);
				mMenu2.setVisibility(View.VISIBLE);		
			}
		});
		
		mBtnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A selected cell holds its value plus 100, so the selection is dropped first.
				clearSelNoBlank();
				playDemo();
			}
		});
		
		// A SoundPool's stream type is fixed when it is built, so switching streams rebuilds all
		// 88 pools.
		mBtnEarPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				speakerStype = AudioManager.STREAM_MUSIC;
				remapSoundPool();
				if (language == 0)
					Toast.makeText(DjbeatActivity.this, "headset mode", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(DjbeatActivity.this, "적용되었습니다. ", Toast.LENGTH_LONG).show();
			}
		});
		
		mBtnSpeaker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				speakerStype = AudioManager.STREAM_RING;
				remapSoundPool();
				if (language == 0)			
					Toast.makeText(DjbeatActivity.this, "speaker mode", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(DjbeatActivity.this, "적용되었습니다. ", Toast.LENGTH_LONG).show();
			}
		});
		
		mBtnQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mBtnTuto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				show_tuto();
			}
		});
		
		mBtnBpm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CalcBpm();
			}
		});
		
		mBtnUndo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				undo();
			}
		});	
		
		mBtnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (language == 0)
					Toast.makeText(DjbeatActivity.this, "clear", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(DjbeatActivity.this, "화면 클리어", Toast.LENGTH_SHORT).show();
					
				// Stops and rebuilds every pool, then init empties the grid and reapplies the
				// current set. mode and intevals keep their values.
				releasepool(-1);
				init();
			}
		});	
		
		mBtnLoop.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Only steps played after the flag is set reschedule themselves, which is why the
				// toast asks for Play again.
				if (!modeLoop) {
					if (language == 0)
						Toast.makeText(DjbeatActivity.this, "active loop mode, press play again", Toast.LENGTH_LONG).show();
					else
						Toast.makeText(DjbeatActivity.this, "반복모드가 설정되었습니다. 재생을 다시눌러주세요.", Toast.LENGTH_LONG).show();
					
					modeLoop = true;
				} else {
					if (language == 0)
						Toast.makeText(DjbeatActivity.this, "already loop mode", Toast.LENGTH_SHORT).show();
					else							
						Toast.makeText(DjbeatActivity.this, "이미 반복모드 입니다.", Toast.LENGTH_SHORT).show();	
				}
			}
		});
		
		mBtnStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the flag stops new repeats. Steps already queued still play once and
				// then stop rescheduling.
				if (modeLoop) {
					if (language == 0)
						Toast.makeText(DjbeatActivity.this, "loop mode canceled", Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(DjbeatActivity.this, "반복모드가 취소되었습니다.", Toast.LENGTH_SHORT).show();
					
					modeLoop = false;
				} else {
					if (language == 0)
						Toast.makeText(DjbeatActivity.this, "loop mode activated yet", Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(DjbeatActivity.this, "아직 반복모드입니다.", Toast.LENGTH_SHORT).show();
				}
			}
		});	
		
		mBtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final LinearLayout linear;
				
				if (language == 0)
					linear = (LinearLayout)View.inflate(DjbeatActivity.this, R.layout.asksave, null);
				else
					linear = (LinearLayout)View.inflate(DjbeatActivity.this, R.layout.asksave_kor, null);
				
				new AlertDialog.Builder(DjbeatActivity.this)
				.setTitle("Offline(Save)")
				.setIcon(R.drawable.dj_icon)
				.setView(linear)
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					@Override 
					public void onClick(DialogInterface arg0, int arg1) { 
						EditText mEdtTitle = (EditText)linear.findViewById(R.id.edt_title);
						EditText mEdtScript = (EditText)linear.findViewById(R.id.edt_script);
						// Drops the selection marker, so the stored values are only -1 or 0..87.
						clearSelNoBlank();
						
						if (mEdtTitle.getText().toString().length() > 0 && mEdtScript.getText().toString().length() > 0) {
							if (language == 0)
								Toast.makeText(DjbeatActivity.this, "save to local success!", Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(DjbeatActivity.this, "로컬저장소에 업로드 성공!", Toast.LENGTH_SHORT).show();
								
							// Runs save synchronously on the UI thread. The success toast above
							// shows before save's own toast.
							send(mEdtTitle.getText().toString().trim(), mEdtScript.getText().toString().trim(), true);								
						} else {
							if (language == 0)
								Toast.makeText(DjbeatActivity.this, "check textfield is blank!", Toast.LENGTH_LONG).show();
							else
								Toast.makeText(DjbeatActivity.this, "텍스트필드가 빈칸인지 확인해보세요.", Toast.LENGTH_LONG).show();
						}
					}
				})			
				.setNegativeButton("cancel",  new DialogInterface.OnClickListener() {
					@Override 
					public void onClick(DialogInterface arg0, int arg1) { 				
					}
				})
				.show();
			}
		});
		
		mBtnLoad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final LinearLayout linear;				
				
				if (language == 0)
					linear = (LinearLayout)View.inflate(DjbeatActivity.this, R.layout.askload, null);
				else
					linear = (LinearLayout)View.inflate(DjbeatActivity.this, R.layout.askload_kor, null);		
				
				// These fields point at the widgets of the most recently opened dialog, and its ok
				// handler reads them.
				mEdtList = (EditText)linear.findViewById(R.id.edt_list);
				mEdtNum = (EditText)linear.findViewById(R.id.edt_num);
				// Reads the slot list synchronously, so result is ready for the next line.
				load_lists(true);
				mEdtList.setText(result);
				mEdtList.invalidate();					
				isFirst	= false;
				new AlertDialog.Builder(DjbeatActivity.this)
				.setTitle("offline(Load)")
				.setIcon(R.drawable.dj_icon)
				.setView(linear)
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					@Override 
					public void onClick(DialogInterface arg0, int arg1) { 
						// Any non-blank text goes to Integer.valueOf. A slot with no stored keys
						// loads as an empty grid.
						if (mEdtNum.getText().toString().trim().length() > 0) {
							// load draws only filled cells, so init first resets every cell to
							// empty and blank.
							init();
							load(Integer.valueOf(mEdtNum.getText().toString()));
						} else {
							if (language == 0)
								Toast.makeText(DjbeatActivity.this, "is number into range(0 to N)?", Toast.LENGTH_LONG).show();	
							else
								Toast.makeText(DjbeatActivity.this, "입력한 번호가 범위에 포함되는지 확인하세요", Toast.LENGTH_LONG).show();
						}
					}
				})			
				.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					@Override 
					public void onClick(DialogInterface arg0, int arg1) { 				
					}
				})			
				.show();
			}
		});	
		
		mBtnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				final LinearLayout linear;	
				
				if (language == 0)
					linear = (LinearLayout)View.inflate(DjbeatActivity.this, R.layout.asksave, null);
				else
					linear = (LinearLayout)View.inflate(DjbeatActivity.this, R.layout.asksave_kor, null);
				
				new AlertDialog.Builder(DjbeatActivity.this)
				.setTitle("Online(Save)")
				.setIcon(R.drawable.dj_icon)
				.setView(linear)
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					@Override 
					public void onClick(DialogInterface arg0, int arg1) { 					
						EditText mEdtTitle = (EditText)linear.findViewById(R.id.edt_title);				
						EditText mEdtScript = (EditText)linear.findViewById(R.id.edt_script);		
						// Drops the marker first, so chkData and the upload see only -1 or 0..87.
						clearSelNoBlank();
					
						if (mEdtTitle.getText().toString().length() > 0 && mEdtScript.getText().toString().length() > 0) {
							if (chkData()) {
								final String title = mEdtTitle.getText().toString().trim();
								final String content = mEdtScript.getText().toString().trim();
								// The upload blocks, so it runs on a worker thread, and send tells
								// how it went.
								new Thread(new Runnable() {
									@Override
									public void run() {
										send(title, content, false);
									}
								}).start();
							} else {
								if (language == 0)
									Toast.makeText(DjbeatActivity.this, "10 node more needed!", Toast.LENGTH_LONG).show();
								else
									Toast.makeText(DjbeatActivity.this, "10개의 비트가 넘어야 등록가능합니다.", Toast.LENGTH_LONG).show();
							}	
						} else {	
							if (language == 0)
								Toast.makeText(DjbeatActivity.this, "check textfield is blank!", Toast.LENGTH_LONG).show();	
							else
								Toast.makeText(DjbeatActivity.this, "텍스트필드가 빈칸인지 확인해보세요.", Toast.LENGTH_LONG).show();	
						}
					}
				})			
				.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					@Override 
					public void onClick(DialogInterface arg0, int arg1) { 				
					}
				})			
				.show();					
			}
		});

		mBtnWebLoad.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				final LinearLayout linear;	
				
				if (language == 0)
					linear = (LinearLayout)View.inflate(DjbeatActivity.this, R.layout.askload, null);		
				else
					linear = (LinearLayout)View.inflate(DjbeatActivity.this, R.layout.askload_kor, null);
					
				mEdtList = (EditText)linear.findViewById(R.id.edt_list);
				mEdtNum = (EditText)linear.findViewById(R.id.edt_num);
				// Fetches the song list into result on a worker thread, then lists it on the UI
				// thread. The listing numbers each entry by its position in that array.
				final EditText list = mEdtList;
				new Thread(new Runnable() {
					@Override
					public void run() {
						load_lists(false);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								list.setText(load_content(-1));
								list.invalidate();
							}
						});
					}
				}).start();
				isFirst	= false;
				// The dialog opens at once. Its list fills in when the fetch completes.
				new AlertDialog.Builder(DjbeatActivity.this)
				.setTitle("Online(Load)")
				.setIcon(R.drawable.dj_icon)
				.setView(linear)
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					@Override 
					public void onClick(DialogInterface arg0, int arg1) { 
						if (mEdtNum.getText().toString().trim().length() > 0) {
							init();
							// Parses whatever result holds when ok is pressed, which is the last
							// fetch that completed.
							load_content(Integer.valueOf(mEdtNum.getText().toString()));
						} else {
							if (language == 0)
								Toast.makeText(DjbeatActivity.this, "is number into range(0 to N)?", Toast.LENGTH_LONG).show();	
							else
								Toast.makeText(DjbeatActivity.this, "입력한 번호가 범위에 포함되는지 확인하세요", Toast.LENGTH_LONG).show();
						}
					}
				})			
				.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					@Override 
					public void onClick(DialogInterface arg0, int arg1) { 				
					}
				})			
				.show();
			}
		});	
		
		// The set buttons change only which sounds the 22 pads carry. The grid keeps its values.
		mBtnSet1.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {				
				mode = 0;
				load_set();
				
				if (language == 0)
					Toast.makeText(DjbeatActivity.this, "0-21 set", Toast.LENGTH_LONG).show();	
				else
					Toast.makeText(DjbeatActivity.this, "0-21 악기 세트 설정", Toast.LENGTH_LONG).show();					
			}
		});
		
		mBtnSet2.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				mode = 1;
				load_set();
					
				if (language == 0)
					Toast.makeText(DjbeatActivity.this, "22-43 set", Toast.LENGTH_LONG).show();	
				else
					Toast.makeText(DjbeatActivity.this, "22-43 악기 세트 설정", Toast.LENGTH_LONG).show();
			}
		});
		
		mBtnSet3.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {				
				mode = 2;
				load_set();
				
				if (language == 0)
					Toast.makeText(DjbeatActivity.this, "44-65 set", Toast.LENGTH_LONG).show();	
				else
					Toast.makeText(DjbeatActivity.this, "44-65 악기 세트 설정", Toast.LENGTH_LONG).show();		
			}
		});
		
		mBtnSet4.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				mode = 3;
				load_set();	
				
				if (language == 0)
					Toast.makeText(DjbeatActivity.this, "66-87 set", Toast.LENGTH_LONG).show();	
				else
					Toast.makeText(DjbeatActivity.this, "66-87 악기세트 설정", Toast.LENGTH_LONG).show();					
			}
		});
	}

	/**
	 * Each empty cell subtracts 1. With 53 empty cells (11 filled) the count is -53 and passes,
	 * and with 54 empty it is -54 and fails.
	 */
	boolean chkData() {	
		int cnt_m = 0;
		
		for (int i=0; i<16; i++) {
			cnt_m +=(data[i]!=-1)   ? 0 : -1;
			cnt_m +=(data1[i]!=-1)  ? 0 : -1;
			cnt_m +=(data2[i]!=-1)  ? 0 : -1;
			cnt_m +=(data3[i]!=-1)  ? 0 : -1;
		}

		// more than 10 of the 64 cells must be filled
		return cnt_m > -54;
	}

	/**
	 * Out-of-range numbers and null pools are ignored. The sound plays at full left and right
	 * volume, priority 0, no loop, rate 1.0. ResSnd[n] must be the sample ID from pool[n]'s own
	 * load. A pool reloaded just before this step may still be loading: play then returns 0, and
	 * the sound plays once the load completes.
	 */
	void playSnd(int n) {
		if (n < 0 || n >= pool.length || pool[n] == null)
			return;
		if (pool[n].play(ResSnd[n], 1, 1, 0, 0, 1.0f) == 0)
			pool[n].setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					soundPool.play(sampleId, 1, 1, 0, 0, 1.0f);
				}
			});
	}	

	@Override
	public void onPause() {
		// Ends loop repeats and stops and rebuilds every pool while the activity is not in front.
		modeLoop = false;
		releasepool(-1);
		super.onPause();
	}

	/**
	 * Queued steps and releases are dropped, so that none builds a pool after the pools are
	 * released for good.
	 */
	@Override
	public void onDestroy() {
		modeLoop = false;
		// With a null token, every pending step and release message is removed.
		mHandler.removeCallbacksAndMessages(null);
		for (int i=0; i<pool.length; i++)
			pool[i].release();
		adView.destroy();
		super.onDestroy();
	}
	
	/**
	 * Schedules each filled cell as a Handler message whose what is the sound number, delayed by
	 * step*200 ms, so step 3 plays at 600 ms. Several rows on one step send several messages with
	 * the same delay. Only row A's button is lit for a step. A marked value above 87 would be read
	 * as a control code, which is why callers drop the marker first.
	 */
	void playDemo() {				
		for (int i=0; i<16; i++) {
			if (data[i]!=-1) {
				mBtn_rec[i].setBackgroundResource(R.drawable.nodelight1);
				mHandler.sendEmptyMessageDelayed(data[i], i*200);
			} if (data1[i]!=-1) {
				mBtn_rec[i].setBackgroundResource(R.drawable.nodelight1);
				mHandler.sendEmptyMessageDelayed(data1[i], i*200);
			} if (data2[i]!=-1) {
				mBtn_rec[i].setBackgroundResource(R.drawable.nodelight1);
				mHandler.sendEmptyMessageDelayed(data2[i], i*200);
			} if (data3[i]!=-1) {
				mBtn_rec[i].setBackgroundResource(R.drawable.nodelight1);
				mHandler.sendEmptyMessageDelayed(data3[i], i*200);
			}
		}
	}
	
	/**
	 * Decodes cursel from the highest range down, because the ranges nest. For example 1005 means
	 * row C, cell 5. Writing sound replaces the +100 selection marker with the sound number. With
	 * cursel -1 nothing changes.
	 */
	void fillSel(int sound) {
		int nsel = -1;
		if (cursel >= 10000) {
			nsel = cursel-10000;
			mBtn_rec3[nsel].setImageResource(R.drawable.node11);
			mBtn_rec3[nsel].invalidate();
			data3[nsel] = sound;
		} else if (cursel >= 1000) {
			nsel = cursel-1000;
			mBtn_rec2[nsel].setImageResource(R.drawable.node11);
			mBtn_rec2[nsel].invalidate();
			data2[nsel] = sound;
		} else if (cursel >= 100) {
			nsel = cursel-100;
			mBtn_rec1[nsel].setImageResource(R.drawable.node11);
			mBtn_rec1[nsel].invalidate();
			data1[nsel] = sound;
		} else if (cursel >= 0) {
			nsel = cursel;
			mBtn_rec[nsel].setImageResource(R.drawable.node11);
			mBtn_rec[nsel].invalidate();
			data[nsel] = sound;
		}	
		
		// The selection is dropped only after a real write. With no cell selected, the sound just
		// plays.
		if (nsel != -1) {
			clearSelNoBlank();
			cursel = -1; 
		}
	}
	
	/**
	 * Cycles through 128, 90, 70 and 300 bpm using integer division: 60000/128 = 468, 60000/90 =
	 * 666, 60000/70 = 857 and 60000/300 = 200 ms per step. Only messages scheduled afterwards use
	 * the new length.
	 */
	void CalcBpm() {
		if (bpmIndex==0) {
			Toast.makeText(this, "128bpm", Toast.LENGTH_SHORT).show();
			intevals = 60*1000/128;
			bpmIndex++;
		} else if (bpmIndex==1) {
			Toast.makeText(this, "90bpm", Toast.LENGTH_SHORT).show();
			intevals = 60*1000/90;
			bpmIndex++;
		} else if (bpmIndex==2) {
			Toast.makeText(this, "70bpm", Toast.LENGTH_SHORT).show();
			intevals = 60*1000/70;
			bpmIndex++;
		} else {
			Toast.makeText(this, "300bpm", Toast.LENGTH_SHORT).show();
			intevals = 60*1000/300;
			bpmIndex=0;
		}
	}
	
	/**
	 * Message codes: 0..87 play that sound, 99 schedules a release of every existing pool, and
	 * 100..187 release pool what-100. 88..98 do nothing, and larger values fall out of
	 * releasepool's range.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {								
			if (msg.what == 99) {
				// A tenth of an interval later, so with intevals 200 each release comes after 20
				// ms.
				for (int i=0; i<88; i++)
					if (pool[i] != null)
						mHandler.sendEmptyMessageDelayed(100+i, intevals*1/10); 
			}
			if (msg.what < 88) {
				playSnd(msg.what);
				// Releasing just before the interval ends cuts the sample off, so each step starts
				// on a fresh pool, which playSnd lets finish loading. For example 468*998/1000 =
				// 467 ms.
				mHandler.sendEmptyMessageDelayed(msg.what+100, intevals*998/1000); 
				if (modeLoop) {
					// One bar later, for example 200*16 = 3200 ms, so a looped step returns to the
					// same place in the bar.
					mHandler.sendEmptyMessageDelayed(msg.what, intevals*16); 
				}
			}
			if (msg.what >= 100) {	
				releasepool(msg.what-100);
			}
		}
	};
	
	/**
	 * Looks up every view again, empties the grid, builds the palette, pad map and sound table,
	 * rebuilds all pools and applies the current set. It runs on create, on Clear and before each
	 * load.
	 */
	private void init() {
		bpmIndex= 0;
		modeLoop= false;		
		
		mBtnSwitch1 = (Button) findViewById(R.id.btn_Menu1);
		mBtnSwitch2 = (Button) findViewById(R.id.btn_Menu2);
		mMenu1		= (TableRow) findViewById(R.id.TableRow_Set1);
		mMenu2		= (TableRow) findViewById(R.id.TableRow_Set2);
		mMenu1.setVisibility(View.VISIBLE);
		mMenu2.setVisibility(View.GONE);
		
		mBtnQuit	= (Button) findViewById(R.id.btn_quit);
		mBtnUndo	= (Button) findViewById(R.id.btn_undo);
		mBtnSpeaker	= (Button) findViewById(R.id.btn_modeSpeaker);
		mBtnEarPhone= (Button) findViewById(R.id.btn_modeEarPhone);
		mBtnPlay	= (Button) findViewById(R.id.btn_play);
		mBtnShare	= (Button) findViewById(R.id.btn_share);
		mBtnStop	= (Button) findViewById(R.id.btn_stop);
		mBtnLoop	= (Button) findViewById(R.id.btn_loop);
		mBtnSave	= (Button) findViewById(R.id.btn_save);
		mBtnLoad	= (Button) findViewById(R.id.btn_load);
		mBtnWebLoad	= (Button) findViewById(R.id.btn_help);
		mBtnTuto	= (Button) findViewById(R.id.btn_tuto);
		mBtnBpm		= (Button) findViewById(R.id.btn_bpm);
		mBtnClear	= (Button) findViewById(R.id.btn_clear);
		mBtnSet1	= (Button) findViewById(R.id.btn_set1);
		mBtnSet2	= (Button) findViewById(R.id.btn_set2);
		mBtnSet3	= (Button) findViewById(R.id.btn_set3);
		mBtnSet4	= (Button) findViewById(R.id.btn_set4);
		
		lastSel 		= -1;
		cursel 			= -1;
		seltar 			= -1;
		
		// Fresh arrays on every call, so nothing from the previous grid carries over.
		data			= new int[16];
		data1			= new int[16];
		data2			= new int[16];
		data3			= new int[16];
		setDataInit();
		
		pallete = new int[87+1];
		pallete[0]		= Color.BLUE;	            	pallete[23]	= Color.YELLOW;		
		pallete[1]		= Color.CYAN;	            	pallete[24]	= Color.RED;		
		pallete[2]		= Color.GRAY;	            	pallete[25]	= Color.MAGENTA;	    	
		pallete[3]		= Color.GREEN;	            	pallete[26]	= Color.LTGRAY;		
		pallete[4]		= Color.LTGRAY;	            	pallete[27]	= Color.GREEN;		 
		pallete[5]		= Color.MAGENTA;            	pallete[28]	= Color.GRAY;		
		pallete[6]		= Color.RED;                	pallete[29]	= Color.CYAN;	        
		pallete[7]		= Color.YELLOW;             	pallete[30]	= Color.BLUE;		
		pallete[8]		= Color.DKGRAY;             	pallete[31]	= Color.GRAY;		
		pallete[9]		= Color.GRAY;	            	pallete[32]	= Color.BLACK;	
		pallete[10]		= Color.BLACK;	            	pallete[33]	= Color.GRAY;	
		pallete[11]		= Color.GRAY;	            	pallete[34]	= Color.BLACK;		 
		pallete[12]		= Color.BLACK;	            	pallete[35]	= Color.GRAY;		
		pallete[13]		= Color.GRAY;	            	pallete[36]	= Color.GRAY;		
		pallete[14]		= Color.GRAY;	            	pallete[37]	= Color.BLACK;		
		pallete[15]		= Color.BLACK;              	pallete[38]	= Color.GRAY;	           	
		pallete[16]		= Color.GRAY;	            	pallete[39]	= Color.BLACK;		
		pallete[17]		= Color.BLACK;	            	pallete[40]	= Color.GRAY;		 
		pallete[18]		= Color.GRAY;	            	pallete[41]	= Color.BLACK;		
		pallete[19]		= Color.BLACK;	            	pallete[42]	= Color.GRAY;		 
		pallete[20]		= Color.GRAY;	            	pallete[43]	= Color.GRAY;	
		pallete[21]		= Color.GRAY;               	pallete[44]	= Color.BLACK;            	
		pallete[22]		= Color.DKGRAY;             	pallete[45]	= Color.MAGENTA;            	
		
		pallete[46]		= Color.LTGRAY;	            	pallete[69]	= Color.DKGRAY;	
		pallete[47]		= Color.GREEN;              	pallete[70]	= Color.GRAY;	
		pallete[48]		= Color.GRAY;	            	pallete[71]	= Color.GREEN;		 
		pallete[49]		= Color.CYAN;	            	pallete[72]	= Color.LTGRAY;		
		pallete[50]		= Color.BLUE;               	pallete[73]	= Color.MAGENTA;	        	
		pallete[51]		= Color.GRAY;               	pallete[74]	= Color.RED;                	
		pallete[52]		= Color.DKGRAY;             	pallete[75]	= Color.WHITE;             	
		pallete[53]		= Color.YELLOW;             	pallete[76]	= Color.YELLOW;	
		pallete[54]		= Color.BLACK;	            	pallete[77]	= Color.BLACK;		 
		pallete[55]		= Color.GRAY;	            	pallete[78]	= Color.BLUE;		 
		pallete[56]		= Color.BLACK;	            	pallete[79]	= Color.CYAN;		 
		pallete[57]		= Color.GRAY;	            	pallete[80]	= Color.DKGRAY;			
		pallete[58]		= Color.GRAY;               	pallete[81]	= Color.GRAY;			
		pallete[59]		= Color.BLACK;	            	pallete[82]	= Color.GREEN;	
		pallete[60]		= Color.GRAY;               	pallete[83]	= Color.LTGRAY;	
		pallete[61]		= Color.BLACK;              	pallete[84]	= Color.MAGENTA;      	
		pallete[62]		= Color.GRAY;	            	pallete[85]	= Color.RED;	            	
		pallete[63]		= Color.BLACK;              	pallete[86]	= Color.WHITE;	            	
		pallete[64]		= Color.GRAY;               	pallete[87]	= Color.YELLOW;            	
		pallete[65]		= Color.GRAY;             	
		
		pallete[66]		= Color.BLACK;
		pallete[67]		= Color.BLUE;
		pallete[68]		= Color.CYAN;

		mBtn_rec[0]	= (ImageButton) findViewById(R.id.btn_1);
		mBtn_rec[1]	= (ImageButton) findViewById(R.id.btn_2);
		mBtn_rec[2]	= (ImageButton) findViewById(R.id.btn_3);
		mBtn_rec[3]	= (ImageButton) findViewById(R.id.btn_4);		
		mBtn_rec[4]	= (ImageButton) findViewById(R.id.btn_5);
		mBtn_rec[5]	= (ImageButton) findViewById(R.id.btn_6);
		mBtn_rec[6]	= (ImageButton) findViewById(R.id.btn_7);
		mBtn_rec[7]	= (ImageButton) findViewById(R.id.btn_8);		
		mBtn_rec[8]	= (ImageButton) findViewById(R.id.btn_9);
		mBtn_rec[9]	= (ImageButton) findViewById(R.id.btn_10);
		mBtn_rec[10]= (ImageButton) findViewById(R.id.btn_11);
		mBtn_rec[11]= (ImageButton) findViewById(R.id.btn_12);		
		mBtn_rec[12]= (ImageButton) findViewById(R.id.btn_13);
		mBtn_rec[13]= (ImageButton) findViewById(R.id.btn_14);
		mBtn_rec[14]= (ImageButton) findViewById(R.id.btn_15);
		mBtn_rec[15]= (ImageButton) findViewById(R.id.btn_16);
		
		mBtn_rec1[0]	= (ImageButton) findViewById(R.id.btn_01);
		mBtn_rec1[1]	= (ImageButton) findViewById(R.id.btn_02);
		mBtn_rec1[2]	= (ImageButton) findViewById(R.id.btn_03);
		mBtn_rec1[3]	= (ImageButton) findViewById(R.id.btn_04);		
		mBtn_rec1[4]	= (ImageButton) findViewById(R.id.btn_05);
		mBtn_rec1[5]	= (ImageButton) findViewById(R.id.btn_06);
		mBtn_rec1[6]	= (ImageButton) findViewById(R.id.btn_07);
		mBtn_rec1[7]	= (ImageButton) findViewById(R.id.btn_08);		
		mBtn_rec1[8]	= (ImageButton) findViewById(R.id.btn_09);
		mBtn_rec1[9]	= (ImageButton) findViewById(R.id.btn_010);
		mBtn_rec1[10]	= (ImageButton) findViewById(R.id.btn_011);
		mBtn_rec1[11]	= (ImageButton) findViewById(R.id.btn_012);		
		mBtn_rec1[12]	= (ImageButton) findViewById(R.id.btn_013);
		mBtn_rec1[13]	= (ImageButton) findViewById(R.id.btn_014);
		mBtn_rec1[14]	= (ImageButton) findViewById(R.id.btn_015);
		mBtn_rec1[15]	= (ImageButton) findViewById(R.id.btn_016);
		
		mBtn_rec2[0]	= (ImageButton) findViewById(R.id.btn_001);
		mBtn_rec2[1]	= (ImageButton) findViewById(R.id.btn_002);
		mBtn_rec2[2]	= (ImageButton) findViewById(R.id.btn_003);
		mBtn_rec2[3]	= (ImageButton) findViewById(R.id.btn_004);		
		mBtn_rec2[4]	= (ImageButton) findViewById(R.id.btn_005);
		mBtn_rec2[5]	= (ImageButton) findViewById(R.id.btn_006);
		mBtn_rec2[6]	= (ImageButton) findViewById(R.id.btn_007);
		mBtn_rec2[7]	= (ImageButton) findViewById(R.id.btn_008);		
		mBtn_rec2[8]	= (ImageButton) findViewById(R.id.btn_009);
		mBtn_rec2[9]	= (ImageButton) findViewById(R.id.btn_0010);
		mBtn_rec2[10]	= (ImageButton) findViewById(R.id.btn_0011);
		mBtn_rec2[11]	= (ImageButton) findViewById(R.id.btn_0012);		
		mBtn_rec2[12]	= (ImageButton) findViewById(R.id.btn_0013);
		mBtn_rec2[13]	= (ImageButton) findViewById(R.id.btn_0014);
		mBtn_rec2[14]	= (ImageButton) findViewById(R.id.btn_0015);
		mBtn_rec2[15]	= (ImageButton) findViewById(R.id.btn_0016);
		
		mBtn_rec3[0]	= (ImageButton) findViewById(R.id.btn_0001);
		mBtn_rec3[1]	= (ImageButton) findViewById(R.id.btn_0002);
		mBtn_rec3[2]	= (ImageButton) findViewById(R.id.btn_0003);
		mBtn_rec3[3]	= (ImageButton) findViewById(R.id.btn_0004);		
		mBtn_rec3[4]	= (ImageButton) findViewById(R.id.btn_0005);
		mBtn_rec3[5]	= (ImageButton) findViewById(R.id.btn_0006);
		mBtn_rec3[6]	= (ImageButton) findViewById(R.id.btn_0007);
		mBtn_rec3[7]	= (ImageButton) findViewById(R.id.btn_0008);		
		mBtn_rec3[8]	= (ImageButton) findViewById(R.id.btn_0009);
		mBtn_rec3[9]	= (ImageButton) findViewById(R.id.btn_00010);
		mBtn_rec3[10]	= (ImageButton) findViewById(R.id.btn_00011);
		mBtn_rec3[11]	= (ImageButton) findViewById(R.id.btn_00012);		
		mBtn_rec3[12]	= (ImageButton) findViewById(R.id.btn_00013);
		mBtn_rec3[13]	= (ImageButton) findViewById(R.id.btn_00014);
		mBtn_rec3[14]	= (ImageButton) findViewById(R.id.btn_00015);
		mBtn_rec3[15]	= (ImageButton) findViewById(R.id.btn_00016);
		
		// The pad views are found later by load_set through resid.
		mBtn = new Button[22];
		
		// every set of 22 sounds uses the same 22 pad buttons
		resid[0] = R.id.btn1;   resid[22] = R.id.btn1;  resid[44] = R.id.btn1;	resid[66] = R.id.btn1;
		resid[1] = R.id.btn2;   resid[23] = R.id.btn2;  resid[45] = R.id.btn2;	resid[67] = R.id.btn2;
		resid[2] = R.id.btn3;   resid[24] = R.id.btn3;  resid[46] = R.id.btn3;	resid[68] = R.id.btn3;
		resid[3] = R.id.btn4;   resid[25] = R.id.btn4;  resid[47] = R.id.btn4;	resid[69] = R.id.btn4;
		resid[4] = R.id.btn5;   resid[26] = R.id.btn5;  resid[48] = R.id.btn5;	resid[70] = R.id.btn5;
		resid[5] = R.id.btn6;   resid[27] = R.id.btn6;  resid[49] = R.id.btn6;	resid[71] = R.id.btn6;
		resid[6] = R.id.btn7;   resid[28] = R.id.btn7;  resid[50] = R.id.btn7;	resid[72] = R.id.btn7;
		resid[7] = R.id.btn8;   resid[29] = R.id.btn8;  resid[51] = R.id.btn8;	resid[73] = R.id.btn8;
		resid[8] = R.id.btn9;   resid[30] = R.id.btn9;  resid[52] = R.id.btn9;	resid[74] = R.id.btn9;
		resid[9] = R.id.btn10;  resid[31] = R.id.btn10; resid[53] = R.id.btn10;	resid[75] = R.id.btn10;
		resid[10] = R.id.btn11; resid[32] = R.id.btn11; resid[54] = R.id.btn11;	resid[76] = R.id.btn11;
		resid[11] = R.id.btn12; resid[33] = R.id.btn12; resid[55] = R.id.btn12;	resid[77] = R.id.btn12;
		resid[12] = R.id.btn13; resid[34] = R.id.btn13; resid[56] = R.id.btn13;	resid[78] = R.id.btn13;
		resid[13] = R.id.btn14; resid[35] = R.id.btn14; resid[57] = R.id.btn14;	resid[79] = R.id.btn14;
		resid[14] = R.id.btn15; resid[36] = R.id.btn15; resid[58] = R.id.btn15;	resid[80] = R.id.btn15;
		resid[15] = R.id.btn16; resid[37] = R.id.btn16; resid[59] = R.id.btn16;	resid[81] = R.id.btn16;
		resid[16] = R.id.btn17; resid[38] = R.id.btn17; resid[60] = R.id.btn17;	resid[82] = R.id.btn17;
		resid[17] = R.id.btn18; resid[39] = R.id.btn18; resid[61] = R.id.btn18;	resid[83] = R.id.btn18;
		resid[18] = R.id.btn19; resid[40] = R.id.btn19; resid[62] = R.id.btn19;	resid[84] = R.id.btn19;
		resid[19] = R.id.btn20; resid[41] = R.id.btn20; resid[63] = R.id.btn20;	resid[85] = R.id.btn20;
		resid[20] = R.id.btn21; resid[42] = R.id.btn21; resid[64] = R.id.btn21;	resid[86] = R.id.btn21;
		resid[21] = R.id.btn22; resid[43] = R.id.btn22; resid[65] = R.id.btn22;	resid[87] = R.id.btn22;
		
		ori_ResSnd = new int[87+1];
		ResSnd = new int[87+1];

		ResSnd[0] = R.raw.snd1; ResSnd[22] = R.raw.bee;       ResSnd[44] = R.raw.set3_1;   ResSnd[66] = R.raw.a1;
		ResSnd[1] = R.raw.snd2; ResSnd[23] = R.raw.clav;      ResSnd[45] = R.raw.set3_2;   ResSnd[67] = R.raw.a2;
		ResSnd[2] = R.raw.snd3; ResSnd[24] = R.raw.hit;       ResSnd[46] = R.raw.set3_3;   ResSnd[68] = R.raw.a3;
		ResSnd[3] = R.raw.snd4; ResSnd[25] = R.raw.hs;        ResSnd[47] = R.raw.set3_4;   ResSnd[69] = R.raw.a4;
		ResSnd[4] = R.raw.snd5; ResSnd[26] = R.raw.orch;      ResSnd[48] = R.raw.set3_5;   ResSnd[70] = R.raw.a5;
		ResSnd[5] = R.raw.snd6; ResSnd[27] = R.raw.rightnow;  ResSnd[49] = R.raw.set3_6;   ResSnd[71] = R.raw.a6;
		ResSnd[6] = R.raw.snd7; ResSnd[28] = R.raw.scratch;   ResSnd[50] = R.raw.set3_7;   ResSnd[72] = R.raw.a7;
		ResSnd[7] = R.raw.snd8; ResSnd[29] = R.raw.spacebass; ResSnd[51] = R.raw.set3_8;   ResSnd[73] = R.raw.a8;
		ResSnd[8] = R.raw.snd9; ResSnd[30] = R.raw.temple;    ResSnd[52] = R.raw.set3_9;   ResSnd[74] = R.raw.a9;
		ResSnd[9] = R.raw.c;   	ResSnd[31] = R.raw.weapon;    ResSnd[53] = R.raw.c1;       ResSnd[75] = R.raw.a10;
		ResSnd[10] = R.raw.cs;  ResSnd[32] = R.raw.base1;     ResSnd[54] = R.raw.c2;       ResSnd[76] = R.raw.a11;
		ResSnd[11] = R.raw.d;   ResSnd[33] = R.raw.base2;     ResSnd[55] = R.raw.c3;       ResSnd[77] = R.raw.a12;
		ResSnd[12] = R.raw.ds;  ResSnd[34] = R.raw.base3;     ResSnd[56] = R.raw.c4;       ResSnd[78] = R.raw.a13;
		ResSnd[13] = R.raw.e; 	ResSnd[35] = R.raw.base4;     ResSnd[57] = R.raw.c5;       ResSnd[79] = R.raw.a14;
		ResSnd[14] = R.raw.f; 	ResSnd[36] = R.raw.base6;     ResSnd[58] = R.raw.c6;       ResSnd[80] = R.raw.a15;
		ResSnd[15] = R.raw.fs;  ResSnd[37] = R.raw.base6;     ResSnd[59] = R.raw.c7;       ResSnd[81] = R.raw.a16;
		ResSnd[16] = R.raw.g; 	ResSnd[38] = R.raw.base7;     ResSnd[60] = R.raw.c8;       ResSnd[82] = R.raw.a17;
		ResSnd[17] = R.raw.gs;  ResSnd[39] = R.raw.base8;     ResSnd[61] = R.raw.c9;       ResSnd[83] = R.raw.a18;	
		ResSnd[18] = R.raw.h; 	ResSnd[40] = R.raw.base9;     ResSnd[62] = R.raw.c10;      ResSnd[84] = R.raw.a19;
		ResSnd[19] = R.raw.hs; 	ResSnd[41] = R.raw.base10;    ResSnd[63] = R.raw.c11;      ResSnd[85] = R.raw.a20;
		ResSnd[20] = R.raw.i;   ResSnd[42] = R.raw.base11;    ResSnd[64] = R.raw.c12;      ResSnd[86] = R.raw.a21;
		ResSnd[21] = R.raw.j; 	ResSnd[43] = R.raw.base12;    ResSnd[65] = R.raw.c12;      ResSnd[87] = R.raw.a22;
						
		// The copy must come before remapSoundPool, which overwrites ResSnd with sample IDs.
		for (int i=0; i<ResSnd.length; i++) 
			ori_ResSnd[i] = ResSnd[i];
			
		// The array survives later init calls, so remapSoundPool can release the pools it
		// replaces.
		if (pool == null)
			pool = new SoundPool[ResSnd.length];
	
		remapSoundPool();	
		// Reapplies the pads for the current mode, which init leaves as it was.
		load_set();	
	
		for (int i=0; i<16; i++) {
			mBtn_rec[i].setOnClickListener(this);
			mBtn_rec1[i].setOnClickListener(this);
			mBtn_rec2[i].setOnClickListener(this);
			mBtn_rec3[i].setOnClickListener(this);
			
			mBtn_rec[i].setBackgroundColor(Color.BLACK);
			mBtn_rec1[i].setBackgroundColor(Color.BLACK);
			mBtn_rec2[i].setBackgroundColor(Color.BLACK);
			mBtn_rec3[i].setBackgroundColor(Color.BLACK);
			
			mBtn_rec[i].setAdjustViewBounds(true); 
			mBtn_rec1[i].setAdjustViewBounds(true); 
			mBtn_rec2[i].setAdjustViewBounds(true); 
			mBtn_rec3[i].setAdjustViewBounds(true); 
			
			mBtn_rec[i].setScaleType(ImageView.ScaleType.FIT_XY); 
			mBtn_rec1[i].setScaleType(ImageView.ScaleType.FIT_XY); 
			mBtn_rec2[i].setScaleType(ImageView.ScaleType.FIT_XY); 
			mBtn_rec3[i].setScaleType(ImageView.ScaleType.FIT_XY); 
			
			mBtn_rec[i].setImageResource(R.drawable.node1);	
			mBtn_rec1[i].setImageResource(R.drawable.node1);	
			mBtn_rec2[i].setImageResource(R.drawable.node1);	
			mBtn_rec3[i].setImageResource(R.drawable.node1);
			
			mBtn_rec[i].setPadding(0,0,0,0);	
			mBtn_rec1[i].setPadding(0,0,0,0);	
			mBtn_rec2[i].setPadding(0,0,0,0);	
			mBtn_rec3[i].setPadding(0,0,0,0);
			
			mBtn_rec[i].invalidate();					
			mBtn_rec1[i].invalidate();					
			mBtn_rec2[i].invalidate();					
			mBtn_rec3[i].invalidate();
			
			// Every cell starts empty, matching the blank node1 image set above.
			data[i] = -1;				
			data1[i] = -1;				
			data2[i] = -1;				
			data3[i] = -1;	
		}
	}
	
	/**
	 * Each index gets a new pool of up to 50 streams on speakerStype, and its old pool is
	 * released. ResSnd[i] becomes that pool's sample ID.
	 */
	void remapSoundPool() {
		for (int i=0; i<ResSnd.length; i++) {
			if (pool[i] != null)
				pool[i].release();
			pool[i] = new SoundPool(50, speakerStype, 0);
			// load returns at once and decodes in the background. playSnd handles a play that
			// arrives first.
			ResSnd[i] = pool[i].load(this, ori_ResSnd[i], 1);
		}
	}

	/**
	 * Rebinds the 22 pad views for the current mode. Each label is the sound number, which onClick
	 * parses back, so mode 2 labels the pads 44..65. Only the first nine pads get a palette
	 * colour.
	 */
	void load_set() {
		for (int i=0; i<22; i++) {
			mBtn[i] = (Button) findViewById(resid[mode*22+i]);	
			if (i < 9)
				mBtn[i].setBackgroundColor(pallete[mode*22+i]);
				
			mBtn[i].setText(String.valueOf(mode*22+i));
			mBtn[i].setOnClickListener(this);
			mBtn[i].invalidate();
		}
	}
	
	void setDataInit() {
		for (int i=0; i<16; i++) {
			data[i] = -1;					
			data1[i] = -1;				
			data2[i] = -1;				
			data3[i] = -1;	
		}
	}
	
	/**
	 * Unlike clearSelNoBlank, empties every cell, blanks every image and drops the selection.
	 */
	void clearSel() {
		for (int i=0; i<16; i++) {		
			data[i] = -1;				
			data1[i] = -1;				
			data2[i] = -1;				
			data3[i] = -1;						
			
			mBtn_rec[i].setImageResource(R.drawable.node1);
			mBtn_rec[i].invalidate();
			mBtn_rec1[i].setImageResource(R.drawable.node1);
			mBtn_rec1[i].invalidate();
			mBtn_rec2[i].setImageResource(R.drawable.node1);
			mBtn_rec2[i].invalidate();
			mBtn_rec3[i].setImageResource(R.drawable.node1);
			mBtn_rec3[i].invalidate();
			
			cursel = -1;
		}
	}

	/**
	 * Empties the last tapped cell, checking the highest range first because the ranges nest, so
	 * 30003 clears row C, step 3.
	 */
	void undo() {
		//A빈곳 최근 - B빈곳 최근 - C 빈곳 최근 - D빈곳 최근		
		if (lastSel >= 40000) {
			data3[lastSel-40000]	= -1;		
			// Redraws the emptied cell blank and removes any marker left on other cells.
			clearSelNoBlank();
		} else if (lastSel >= 30000) {
			data2[lastSel-30000]	= -1;
			clearSelNoBlank();
		} else if (lastSel >=20000) {
			data1[lastSel-20000]	= -1;
			clearSelNoBlank();
		} else if (lastSel >=10000) {
			data[lastSel-10000]		= -1;	
			clearSelNoBlank();
		}
	}
	
	/**
	 * Redraws empty cells blank and removes the selection marker. Values of 99 and above lose 100,
	 * so 99 becomes -1 and is drawn blank, and 105 becomes 5 and is drawn filled. Unselected
	 * values, -1 or 0..87, stay as they are.
	 */
	void clearSelNoBlank() {
		for (int i=0; i<16; i++) {
			if (data[i] == -1) {
				mBtn_rec[i].setImageResource(R.drawable.node1);
				mBtn_rec[i].invalidate();
			} 
			
			if (data1[i] == -1) {
				mBtn_rec1[i].setImageResource(R.drawable.node1);
				mBtn_rec1[i].invalidate();
			}
			
			if (data2[i] == -1) {
				mBtn_rec2[i].setImageResource(R.drawable.node1);
				mBtn_rec2[i].invalidate();
			}
			
			if (data3[i] == -1) {
				mBtn_rec3[i].setImageResource(R.drawable.node1);
				mBtn_rec3[i].invalidate();
			}
			
			if (data[i] >= 99) {
				mBtn_rec[i].setImageResource(data[i] == 99 ? R.drawable.node1 : R.drawable.node11);
				mBtn_rec[i].invalidate();
				data[i]-=100;
			} if (data1[i] >= 99) {
				mBtn_rec1[i].setImageResource(data1[i] == 99 ? R.drawable.node1 : R.drawable.node11);
				mBtn_rec1[i].invalidate();
				data1[i]-=100;
			} if (data2[i] >= 99) {
				mBtn_rec2[i].setImageResource(data2[i] == 99 ? R.drawable.node1 : R.drawable.node11);
				mBtn_rec2[i].invalidate();
				data2[i]-=100;
			} if (data3[i] >= 99) {
				mBtn_rec3[i].setImageResource(data3[i] == 99 ? R.drawable.node1 : R.drawable.node11);
				mBtn_rec3[i].invalidate();
				data3[i]-=100;
			}
			cursel = -1;
		}
	}

	/**
	 * A pad tap yields its labelled sound, and a cell tap yields its row and step. A cell tap
	 * first drops any old marker and then adds 100 to the new cell, so at most one cell carries a
	 * marker. A pad tap writes into the marked cell, plays the sound and schedules its pool's
	 * release.
	 */
	@Override
	public void onClick(View v) {
		int index = -1, index1 = -1, index2 = -1, index3 = -1, sound = -1;
		for (int i=0; i<22; i++) {
			if (mBtn[i].getId() == v.getId()) {
				sound = Integer.valueOf(mBtn[i].getText().toString());
				break;
			}
		}
		
		for (int i=0; i<16; i++) {
			if (mBtn_rec[i].getId() == v.getId()) {
				index = i;			
				break;
			} else if (mBtn_rec1[i].getId() == v.getId()) {
				index1 = i;			
				break;
			} else if (mBtn_rec2[i].getId() == v.getId()) {
				index2 = i;			
				break;
			} else if (mBtn_rec3[i].getId() == v.getId()) {
				index3 = i;			
				break;
			}
		}
		
		if (sound == -1) {//no sound pad was pressed
			clearSelNoBlank();
		}
	
		if (index != -1) {
			cursel = index;
			mBtn_rec[index].setImageResource(R.drawable.node22);
			// -1 becomes 99 and 5 becomes 105, and clearSelNoBlank or fillSel later undoes this.
			data[index] +=100;
			mBtn_rec[index].invalidate();
			lastSel = index+10000;
		}
		
		if (index1 != -1) {
			cursel = index1+100;
			mBtn_rec1[index1].setImageResource(R.drawable.node22);
			data1[index1]+=100;
			mBtn_rec1[index1].invalidate();
			lastSel = index1+20000;
		}
		
		if (index2 != -1) {
			cursel = index2+1000;
			mBtn_rec2[index2].setImageResource(R.drawable.node22);
			data2[index2]+=100;
			mBtn_rec2[index2].invalidate();
			lastSel = index2+30000;
		}
		
		if (index3 != -1) {
			cursel = index3+10000;
			mBtn_rec3[index3].setImageResource(R.drawable.node22);
			data3[index3]+=100;
			mBtn_rec3[index3].invalidate();
			lastSel = index3+40000;
		}
		
		if (sound != -1) {
			fillSel(sound);
			playSnd(sound);
			// Releases the pool just before one interval ends, as for played steps: 200*998/1000 =
			// 199 ms.
			mHandler.sendEmptyMessageDelayed(100+sound, intevals*998/1000); 
		}
	}
	
	/**
	 * Adds a new slot. saveCount goes up by one, and each cell is stored under the slot, "xx", the
	 * row digit 1..4 and the step, so slot 3, row B, step 12 is 3xx212. Slots start at 1. Values
	 * are stored as they are, so callers drop the marker first.
	 */
	public void save(String title, String content) {
		SharedPreferences pref = getSharedPreferences("SaveSound", MODE_PRIVATE); 
		SharedPreferences.Editor edit = pref.edit();
		int count = pref.getInt("saveCount", 0);
		
		count++;

		for (int i=0; i<16; i++) {		
			edit.putInt(String.format("%dxx1%d", count, i), data[i]);
			edit.putInt(String.format("%dxx2%d", count, i), data1[i]);
			edit.putInt(String.format("%dxx3%d", count, i), data2[i]);
			edit.putInt(String.format("%dxx4%d", count, i), data3[i]);
		}
		
		//제목저장
		edit.putString(String.format("%dxxTitle", count), title);
		
		//설명
		edit.putString(String.format("%dxxContent", count), content);
		
		edit.putInt("saveCount", count);
		// commit writes synchronously, so the slot is stored before the toast.
		edit.commit();

		if (language == 0)
			Toast.makeText(this, String.format("%s - %s", title, content), Toast.LENGTH_LONG).show();
		else
			Toast.makeText(this, "저장 완료!", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Missing keys read as -1, so an unknown slot gives an empty grid. Only filled cells are
	 * redrawn, so init must run first, as the Load dialog does.
	 */
	public void load(int index) {
		SharedPreferences pref = getSharedPreferences("SaveSound", MODE_PRIVATE);		
		
		for (int i=0; i<16; i++) {						
			int aa = pref.getInt(String.format("%dxx1%d", index, i), -1);
			int bb = pref.getInt(String.format("%dxx2%d", index, i), -1);
			int cc = pref.getInt(String.format("%dxx3%d", index, i), -1);
			int dd = pref.getInt(String.format("%dxx4%d", index, i), -1);

			data[i] = aa;
			data1[i] = bb;
			data2[i] = cc;
			data3[i] = dd;
			
			if (aa != -1)
				mBtn_rec[i].setImageResource(R.drawable.node11);	
			
			if (bb != -1)
				mBtn_rec1[i].setImageResource(R.drawable.node11);	
			
			if (cc != -1)
				mBtn_rec2[i].setImageResource(R.drawable.node11);	
			
			if (dd != -1)
				mBtn_rec3[i].setImageResource(R.drawable.node11);	
			
			mBtn_rec[i].invalidate();					
			mBtn_rec1[i].invalidate();					
			mBtn_rec2[i].invalidate();					
			mBtn_rec3[i].invalidate();	
		}
		
		if (language == 0)
			Toast.makeText(this, "load done!", Toast.LENGTH_LONG).show();	
		else
			Toast.makeText(this, "불러오기 완료!", Toast.LENGTH_LONG).show();
	}

	public void initialize(){
	    new Thread(new InitializationRunnable()).start();
	}

	class InitializationRunnable implements Runnable {
		public void run() {
		}
	}

	//true mean retrieve dataBase, false mean load network data (on a worker thread)
	public synchronized void load_lists(boolean isLocal) {
		// Builds one line per slot from 0 to saveCount as "i|title|content". save never writes
		// slot 0, so its line has empty fields.
		if (isLocal) {
			SharedPreferences pref = getSharedPreferences("SaveSound", MODE_PRIVATE);
			int count = pref.getInt("saveCount", 0);
			sb = new StringBuilder();
			for (int i=0; i<=count; i++) {	
				String title = pref.getString(String.format("%dxxTitle", i), "");
				String content = pref.getString(String.format("%dxxContent", i), "");
				sb.append(String.format("%d|%s|%s\n", i, title, content));
			}
			result = sb.toString();
			sb = null; 
		} else {
			try {  
				httpclient = new DefaultHttpClient();  
				// Sends a POST with no body. The whole reply is then read as ISO-8859-1 into
				// result.
				httppost = new HttpPost("http://beatbox.example/get_song.php"); 
				response = httpclient.execute(httppost);  
				entity = response.getEntity();  
				is = entity.getContent();                
			} catch(Exception e) {  
				Log.e("log_tag", "Error in http connection"+e.toString());      
			}  

			try {
				reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);  
				sb = new StringBuilder();  
				String line = null;  
				while ((line = reader.readLine()) != null) {  
					sb.append(line + "\n");  
				}  
				is.close();
			
				result = sb.toString();
				// Drops the finished request objects once result holds the reply.
				sb = null; httpclient = null; httppost=null; response = null; entity = null;
			} catch(Exception e) {  
				Log.e("log_tag", "Error converting result"+e.toString());  
			}
		}
	}

	//if number is -1, all data retrieved
	public String load_content(int sel) {
		// result must be a JSON array of objects with field_title, field_content and field_song.
		// field_song is itself a JSON array text of objects with int keys A0..A15 through D0..D15.
		// With sel -1 the method only builds the listing. Any other sel loads entry sel into the
		// grid and returns "". Each object overwrites all 64 cells, so the last one wins. A
		// missing key throws JSONException, which is logged, and cells already read keep their
		// values.
		String rst = "";
		try{
			jArray = new JSONArray(result);

			for(int i=0; i<jArray.length(); i++) {
				json_data = jArray.getJSONObject(i);

				// rst begins empty and each entry adds a newline first, so entry 0 gives "\n0 |
				// title | content".
				if (sel == -1)
					rst = String.format("%s\n%s", rst, String.format("%d | %s | %s",  
							i, 
							json_data.getString("field_title"), 
							json_data.getString("field_content")));

				// Only filled cells are drawn lit, so the Online Load dialog runs init first to
				// blank the rest.
				if (i == sel) {
					jArray2 = new JSONArray(json_data.getString("field_song"));				

					for (int j=0; j<jArray2.length(); j++) {
						m_data = jArray2.getJSONObject(j);

						for (int k=0; k<16; k++) {
							data[k] = m_data.getInt(String.format("A%d", k));
							if (data[k] != -1)
								mBtn_rec[k].setImageResource(R.drawable.nodelight1);	

							data1[k] = m_data.getInt(String.format("B%d", k));
							if (data1[k] != -1)
								mBtn_rec1[k].setImageResource(R.drawable.nodelight1);

							data2[k] = m_data.getInt(String.format("C%d", k));
							if (data2[k] != -1)
								mBtn_rec2[k].setImageResource(R.drawable.nodelight1);	

							data3[k] = m_data.getInt(String.format("D%d", k));	
							if (data3[k] != -1)
								mBtn_rec3[k].setImageResource(R.drawable.nodelight1);	
						}
					}
				}	
			}
			return rst;
		} catch (JSONException e2) {  
			Log.e("log_tag", "Error parsing data"+e2.toString());  
		}
		return rst;
	}
	
	/**
	 * Local saves go to save. Online saves post a form whose field_song is one object with 64 keys
	 * in the order A, B, C, D per step, for example [{"A0":-1,"B0":5,...}], matching what
	 * load_content reads. They run on a worker thread: the reply is read and discarded, and a
	 * toast on the UI thread tells whether the upload went through. Synchronized with load_lists,
	 * since both use the network fields.
	 */
	public synchronized void send(String title, String content, boolean isLocal) {
		if (isLocal) {
			save(title, content);
		} else {
			// Becomes true only after the whole reply has been read. Any exception leaves it
			// false.
			boolean sent = false;
			try{
				url = new URL("http://beatbox.example/add_song.php");
				conn = (HttpURLConnection)url.openConnection();
				conn.setDefaultUseCaches(false); 
				conn.setDoInput(true); 
				conn.setDoOutput(true);
				conn.setInstanceFollowRedirects(false); 
				conn.setRequestMethod("POST"); 
				conn.setRequestProperty("content-type", "application/x-www-form-urlencoded;charset=utf-8"); 

				StringBuffer sb_data = new StringBuffer(); 

				for (int i=0; i<16; i++) {
					if (i == 0)
						sb_data.append(String.format("[{\"A%d\":", i)).append(data[i]);
					else
						sb_data.append(String.format(",\"A%d\":", i)).append(data[i]);

					sb_data.append(String.format(",\"B%d\":", i )).append(data1[i]);
					sb_data.append(String.format(",\"C%d\":", i )).append(data2[i]);

					if (i == 15)
						sb_data.append(String.format(",\"D%d\":", i)).append(data3[i]).append("}]");
					else
						sb_data.append(String.format(",\"D%d\":", i)).append(data3[i]);
				}

				StringBuffer sb = new StringBuffer(); 
				// field_day and field_voted are fixed values. The title gets the prefix [1.4], and
				// title and content are URL-encoded in EUC-KR.
				sb.append("field_day").append("=").append(2440588).append("&"); 
				sb.append("field_title").append("=").append("[1.4]").append(URLEncoder.encode(title, "EUC-KR")).append("&");
				sb.append("field_content").append("=").append(URLEncoder.encode(content, "EUC-KR")).append("&"); 
				sb.append("field_song").append("=").append(sb_data).append("&"); 
				sb.append("field_voted").append("=").append(0); 

				PrintWriter pw = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), "EUC-KR"));
				pw.write(sb.toString());
				pw.flush();

				// Opening the input stream completes the request and waits for the reply.
				BufferedReader bf = new BufferedReader(new InputStreamReader(conn.getInputStream(), "EUC-KR"));
				String line;
				StringBuilder buff = new StringBuilder();

				while ((line = bf.readLine()) != null)
					buff.append(line);
				sent = true;
			} catch (Exception e) {
			} finally {
				// Runs on success and on failure, closing the connection that conn refers to.
				if (conn != null)
					conn.disconnect();
			}

			// A final copy, so the UI-thread runnable can read the outcome.
			final boolean uploaded = sent;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (language == 0)
						Toast.makeText(DjbeatActivity.this, uploaded ? "upload success!" : "upload failed!", Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(DjbeatActivity.this, uploaded ? "업로드 성공!" : "업로드 실패!", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}	

	/**
	 * -1 stops and rebuilds every pool, an index 0..87 only that pool, and any other value
	 * nothing. The new pool loads the raw sound again, and ResSnd takes its new sample ID so
	 * playSnd uses the right one.
	 */
	void releasepool(int i) {
		if (i == -1) {
			for (int j=0; j<pool.length; j++) {
				pool[j].stop(0); 	
				pool[j].release();
				pool[j] = new SoundPool(50, speakerStype, 0);
				ResSnd[j] = pool[j].load(this, ori_ResSnd[j], 1);
			}	
		} else if (i >= 0 && i < pool.length) {
			pool[i].stop(0); 	
			pool[i].release();
			pool[i] = new SoundPool(50, speakerStype, 0);
			ResSnd[i] = pool[i].load(this, ori_ResSnd[i], 1);
		}
	}

	/**
	 * Relabels the main buttons without reloading the layout. Toasts and dialogs follow the
	 * language field on their own.
	 */
	void change_han() {
		mBtnPlay.setText("재생");
		mBtnShare.setText("온라인저장");
		mBtnClear.setText("클리어");
		mBtnLoop.setText("반복");
		mBtnStop.setText("정지");
		mBtnLoad.setText("로드");
		mBtnSave.setText("저장");
		mBtnWebLoad.setText("온라인로드");
		mBtnTuto.setText("Help");
		mBtnSet1.setText("세트1");
		mBtnSet2.setText("세트2");
		mBtnSet3.setText("세트3");
		mBtnSet4.setText("세트4");	
		refresh();
	}

	void change_eng() {
		mBtnPlay.setText("Play");
		mBtnShare.setText("save to web");
		mBtnClear.setText("Clear");
		mBtnLoop.setText("Loop");
		mBtnStop.setText("Stop");
		mBtnLoad.setText("Load");
		mBtnSave.setText("Save");
		mBtnWebLoad.setText("load from web");
		mBtnTuto.setText("Help");
		mBtnSet1.setText("Set1");
		mBtnSet2.setText("Set2");
		mBtnSet3.setText("Set3");
		mBtnSet4.setText("Set4");

		refresh();
	}

	/**
	 * Requests a redraw of each relabelled button.
	 */
	void refresh() {
		mBtnPlay.invalidate();
		mBtnShare.invalidate();
		mBtnClear.invalidate();
		mBtnLoop.invalidate();
		mBtnStop.invalidate();
		mBtnLoad.invalidate();
		mBtnSave.invalidate();
		mBtnWebLoad.invalidate();
		mBtnTuto.invalidate();
		mBtnSet1.invalidate();
		mBtnSet2.invalidate();
		mBtnSet3.invalidate();
		mBtnSet4.invalidate();
	}

	/**
	 * Opens the help dialog. Its two buttons switch language and relabel the main buttons at once,
	 * and dialogs and toasts opened later read the new language.
	 */
	void show_tuto() {	
		LinearLayout linear_tuto;

		if (language == 0) {
			linear_tuto = (LinearLayout)View.inflate(this, R.layout.tuto, null);
		} else {
			linear_tuto = (LinearLayout)View.inflate(this, R.layout.tuto_kor, null);
		}

		ImageButton mBtn_eng = (ImageButton)linear_tuto.findViewById(R.id.btn_eng);
		ImageButton mBtn_kor = (ImageButton)linear_tuto.findViewById(R.id.btn_han);
		
		mBtn_eng.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {				
				language = 0;	
				change_eng();
			}
		});
		
		mBtn_kor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {				
				language = 1;	
				change_han();
			}
		});
		
		new AlertDialog.Builder(this)
		.setTitle("Help")
		.setIcon(R.drawable.dj_icon)
		.setView(linear_tuto)
		.setPositiveButton("ok", new DialogInterface.OnClickListener() {
			@Override 
			public void onClick(DialogInterface arg0, int arg1) {
			}
		})			
		.show();	
	}
}
