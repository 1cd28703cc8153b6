/*
 * Plays numbered mp3 assets in order, with play/pause, previous and next buttons and a seek bar
 * counted in seconds. TrackList holds the state every handler reads and changes: the 1-based
 * current track number and the play status. init() builds a new MediaPlayer for the current number
 * and starts it only when the status is already PLAY, so changing track keeps the player's running
 * or stopped state. The activity is also the Runnable posted to handler, moving the seek bar once
 * a second; paths that change track remove that callback first, and init() or a status check
 * decides whether to post it again. onStart runs init once, moving the status from INIT to STOP,
 * and onDestroy stops and releases the player.
 */
package zenrero.mesuinulife_trial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class MainActivity extends Activity
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        Runnable, MediaPlayer.OnCompletionListener{
    /**
     * Main-thread handler that schedules run() for seek bar updates; it is created at the end of
     * onCreate, which is why onPause checks it for null.
     */
    private Handler handler;
    /**
     * Replaced on every init(); null before the first init and after onDestroy, which tapPlayBtn
     * and tapPrevBtn check before using it.
     */
    private MediaPlayer mp;     // メディアプレーヤー

    /**
     * Shared state: current track number, track count and play status, read by every handler
     * below.
     */
    private TrackList trackList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The activity itself listens to all four buttons; onClick tells them apart by view id.
        ImageButton infoBtn = findViewById(R.id.imgbtn_info);
        infoBtn.setOnClickListener(this);

        ImageButton playBtn = findViewById(R.id.imgbtn_play);
        playBtn.setOnClickListener(this);

        ImageButton nextBtn = findViewById(R.id.imgbtn_next);
        nextBtn.setOnClickListener(this);

        ImageButton prevBtn = findViewById(R.id.imgbtn_prev);
        prevBtn.setOnClickListener(this);

        SeekBar sb = findViewById(R.id.seekBar1);
        sb.setOnSeekBarChangeListener(this);

        // トラックリストコントローラの初期化（含、トラックリストファイルの読み込み)
        trackList = new TrackList(this);

        // トラックリストファイルが読み込めなかった場合はアプリ終了
        if(trackList.getErrFlg())
        {
            // finish() does not return from onCreate, so the handler below is still created.
            finish();
        }

        // Created in onCreate on the main thread, so run() executes there and may touch the
        // SeekBar directly.
        handler = new Handler();
    }
    /**
     * 初期化メソッド
     */
    private void init(){
        // Asset name is the unpadded track number plus ".mp3": current track 3 opens "3.mp3".
        try{
            if(mp == null) {
                // Activity開始前の場合newだけ実行
                mp = new MediaPlayer();
            } else {
                // onCompletion後など、すでにインスタンスがあるとき
                mp.stop();
                // A released MediaPlayer cannot be reused, so the old one is stopped, reset and
                // released, and a new instance takes its place.
                mp.reset();
                mp.release();
                mp = new MediaPlayer();

            }

            AssetFileDescriptor afd = getAssets()
                                .openFd(trackList.getCurrentNumString(false)+".mp3");

            // openFd returns a descriptor into the package file, so the offset and length select
            // just this track's bytes.
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset()
                                                        ,afd.getLength());

            afd.close();
            // prepare() blocks until the track is ready, so getDuration() below returns the real
            // length.
            mp.prepare();

            // 再生終了時に呼び出されるイベントリスナをセット
            mp.setOnCompletionListener(this);

            // 再生中の場合はすぐに再生開始する。
            if(trackList.getStatus() == TrackList.STATUS_PLAY){
                // Only starts when the status is already PLAY, as when next, previous or
                // completion changes track during playback; in STOP or PAUSE the new track waits
                // for the play button.
                Log.d("mesuinulife_trial","再生中なのですぐに再生開始");
                mp.start();
                //　進行バー用ハンドラの設定
                handler.post(this);
            }

        } catch(IOException e){
            // Any read or prepare failure shows a message and closes the activity; return skips
            // the title and seek bar update below.
            Toast.makeText(this, "mp3ファイルの読込に失敗しました", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        //タイトル表示の更新
        TextView title_tx = findViewById(R.id.trackTitletextView);
        title_tx.setText(trackList.getCurrentTrackName());

        // 進行バーの初期化
        SeekBar sb = findViewById(R.id.seekBar1);
        // Max is in whole seconds to match run(): a duration of 185300 ms gives a max of 185.
        sb.setMax(mp.getDuration()/1000);
        sb.setProgress(0);

    }
    @Override
    public void onClick(View v) {
        // Unknown ids fall to default and do nothing.
        switch (v.getId()) {
            case R.id.imgbtn_play:
                tapPlayBtn();
                break;
            case R.id.imgbtn_prev:
                tapPrevBtn();
                break;
            case R.id.imgbtn_next:
                tapNextBtn();
                break;
            case R.id.imgbtn_info:
                tapInfoBtn();
                break;
            default:
                break;
        }
    }

    /**
     * infoボタンタップ時の動作
     */
    private void tapInfoBtn()
    {
        // Playback is not paused here; onPause only stops the seek bar updates while InfoActivity
        // is in front.
        Intent it = new Intent(getApplication(), InfoActivity.class);
        startActivity(it);
    }
    /**
     * 再生ボタンの動作
     */
    private void tapPlayBtn(){

        // mediaplayer インスタンスない場合はエラー
        if(mp == null){
            Log.d("mesuinulife_trial","mp is null");
            return;
        }

        Log.d("mesuinulife_trial", "now status " + trackList.getStatus());

        // Three-way toggle: STOP and PAUSE go to PLAY, PLAY goes to PAUSE; any other status, such
        // as INIT, changes nothing.
        if(trackList.getStatus() == TrackList.STATUS_STOP) {

            trackList.setStatus(TrackList.STATUS_PLAY);

            Log.d("mesuinulife_trial", "mp play start");

            // 再生開始
            mp.start();

            //　進行バー用ハンドラの設定
            handler.removeCallbacks(this);
            // Removing first keeps repeated taps from starting a second update loop that would run
            // twice per second.
            handler.post(this);

            //再生ボタンの表示を停止ボタンに変更する
            ImageButton playbtn = findViewById(R.id.imgbtn_play);
            playbtn.setImageResource(R.drawable.btn_stop);
        }
        else if(trackList.getStatus() == TrackList.STATUS_PLAY) {

            // The update loop is not removed here, so run() keeps reposting and shows the paused
            // position.
            trackList.setStatus(TrackList.STATUS_PAUSE);

            Log.d("mesuinulife_trial", "mp break");

            // 一時停止
            mp.pause();

            //再生ボタンの表示を再生ボタンに変更する
            ImageButton playbtn = findViewById(R.id.imgbtn_play);
            playbtn.setImageResource(R.drawable.btn_play);

        }
        else if(trackList.getStatus() == TrackList.STATUS_PAUSE) {

            // 再生開始
            trackList.setStatus(TrackList.STATUS_PLAY);
            // Resumes from the paused position; the status is set before start so other handlers
            // already see PLAY.
            mp.start();

            //　進行バー用ハンドラの設定
            handler.removeCallbacks(this);
            handler.post(this);

            //再生ボタンの表示を停止ボタンに変更する
            ImageButton playbtn = findViewById(R.id.imgbtn_play);
            playbtn.setImageResource(R.drawable.btn_stop);
        }

    }

    /**
     *  一つ前へボタンのタップ時動作
     */
    private void tapPrevBtn(){
        //mpインスタンスがない場合は何もしない
        if(mp == null){
            return;
        }

        Log.d("mesuinulife_trial", "now status " + trackList.getStatus());

        // 再生中で1秒を過ぎている場合、または再生中でなく先頭位置でない場合は0に戻す。
        if((trackList.getStatus() == TrackList.STATUS_PLAY&& mp.getCurrentPosition()>1000) ||
                (trackList.getStatus() != TrackList.STATUS_PLAY&& mp.getCurrentPosition()!=0))
        {
            SeekBar sb = findViewById(R.id.seekBar1);
            sb.setProgress(0);
            mp.seekTo(0);
        }
        else{

            // Track 1 is the lower bound: unlike next, previous does not wrap to the last track.
            if (trackList.getCurrentNum() == 1) {
                Log.d("mesuinulife_trial","先頭トラックなので何もしない");
                return;
            } else {
                // 初期化処理
                trackList.setCurrentNum(trackList.getCurrentNum() - 1);
                // The current loop is stopped before init, which reposts it only when the status
                // is PLAY.
                handler.removeCallbacks(this);
                init();
            }
        }
    }

    /**
     *  一つ後へボタンのタップ時動作
     */
     private void tapNextBtn(){
        Log.d("mesuinulife_trial", "tapNextBtn");
         // Wraps around: on track 5 of 5 it goes to track 1. The status is left unchanged, so a
         // playing list keeps playing on the new track.
         if(trackList.getCurrentNum() == trackList.getMaxNum()) {
             Log.d("mesuinulife_trial","終端トラックなのでトラック1を設定する");
             // 先頭トラック
             trackList.setCurrentNum(1);
         } else {
             // 次トラックセット
             trackList.setCurrentNum(trackList.getCurrentNum() + 1);
         }
         // 初期化処理
         handler.removeCallbacks(this);
         // Rebuilds the player for the new number and refreshes title and seek bar.
         init();

     }

    /**
     * シークバー動作中の処理
     * @param seekBar
     * @param progress
     * @param fromUser
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only logs; the seek happens once in onStopTrackingTouch instead of on every drag step.
        Log.d("mesuinulife_trial", "seekbar changed:"+progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.d("mesuinulife_trial", "seekbar touch");
        //シークバーのタイマーは止める
        handler.removeCallbacks(this);
    }

    /**
     * シークバーにタッチが終わったときの処理
     * @param seekBar
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.d("mesuinulife_trial", "seekbar stop");

        //シークバーのタイマーを動かす
        if(trackList.getStatus() == TrackList.STATUS_PLAY){
            // Updates resume only while playing; when paused or stopped the bar stays where it was
            // dropped.
            handler.post(this);
        }

        if(mp != null) {

            // タッチした位置に移動
            mp.seekTo(seekBar.getProgress() * 1000);
        }
    }

    /**
     * アクティビティの状態に応じてmpを制御する
     */

    @Override
    protected void onStart() {
        super.onStart();

        // The first start loads track 1 and sets STOP so the play button starts it; later starts,
        // such as returning from InfoActivity, restart the updates onPause removed if the status
        // is PLAY.
        if(trackList.getStatus() == TrackList.STATUS_INIT)
        {
            init();
            trackList.setStatus(TrackList.STATUS_STOP);
        }
        else if(trackList.getStatus() == TrackList.STATUS_PLAY)
        {
            //　進行バー用ハンドラーの設定
            handler.post(this);
        }
    }

    @Override
    protected void onPause(){

        Log.d("mesuinulife_trial", "onPause");
        super.onPause();

        //　進行バー用ハンドラの停止
        if (handler != null) {
            // Only the progress updates stop; audio keeps playing, which the back-key dialog's
            // keep-playing choice uses.
            handler.removeCallbacks(this);
        }
    }

    @Override
    protected void onStop(){

        Log.d("mesuinulife_trial", "onStop");

        // No player work here; the player lives until onDestroy.
        super.onStop();

    }

    @Override
    protected void onDestroy(){

        Log.d("mesuinulife_trial", "onDestroy");

        super.onDestroy();

        // Release only happens here, so the player survives pause and stop of the activity.
        if( mp != null )
        {
            //MediaPlayerのインスタンスを再生中だったらストップしてから破棄
            Log.d("mesuinulife_trial", "mp release");

            if (mp.isPlaying()) {
                mp.stop();
            }
            // 進行バー用ハンドラの停止（run()がnullのmpを読まないように）
            handler.removeCallbacks(this);
            mp.release();
            // Setting null lets tapPlayBtn and tapPrevBtn see that no player exists.
            mp = null;
        }
    }
    /**
     * 一秒おきにシークバーの位置を動かす
     */
    @Override
    public void run() {
        // Reads the playing position in milliseconds and shows it in seconds, matching the max set
        // in init().
        SeekBar sb = findViewById(R.id.seekBar1);
        sb.setProgress(mp.getCurrentPosition()/1000);
        // Reposting itself every 1000 ms keeps the loop alive until removeCallbacks is called.
        handler.postDelayed(this, 1000);
    }

    /**
     * 戻るキーのオーバーライド
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // "BACK"キー押下時
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            Log.d("mesuinulife_trial", "ontap KEYCODE_BACK");
            //再生中の場合、ダイアログ表示を行う
            if(trackList.getStatus() == TrackList.STATUS_PLAY) {
                Log.d("mesuinulife_trial", "ダイアログ表示");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                //表示メッセージを設定
                builder.setTitle("選択してください");
                builder.setMessage("音声が再生中です、バックグラウンドで再生し続けますか？");

                // 選択肢を追加して、クリック時の動きを設定
                builder.setPositiveButton("終了する",new BackKeyDialogClick());
                builder.setNegativeButton("再生を続ける", new BackKeyDialogClick());
                // ダイアログを表示
                builder.show();
                // 選択はダイアログに任せ、既定の戻る処理は行わない
                return true;
            }
            else {
                //再生中でない場合アプリを終了
                finish();
                return true;
            }
        }

        // Keys other than back keep their default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * ダイアログリスナークラス
     */
    class BackKeyDialogClick implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Positive closes the activity, and onDestroy then releases the player; negative sends
            // the task to the background, leaving the activity and player alive so audio
            // continues.
            switch (which) {
                //終了する場合
                case DialogInterface.BUTTON_POSITIVE:
                    finish();
                    break;
                //バックグラウンド移動する場合
                case DialogInterface.BUTTON_NEGATIVE:
                    moveTaskToBack(true);
                    break;
            }
        }
    }


    /**
     * 楽曲再生終了時のリスナー。現在の楽曲が最終トラックでない場合は次の曲を再生する
     * @param mp
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d("mesuinulife_trial","mp onCompletion");

        // 最終トラックでない場合は次トラックを再生開始
        if(trackList.getCurrentNum() != trackList.getMaxNum()){
            tapNextBtn();
        } else {
            // 最終トラックの再生終了時は停止状態に戻す
            trackList.setStatus(TrackList.STATUS_STOP);
            handler.removeCallbacks(this);
            ImageButton playbtn = findViewById(R.id.imgbtn_play);
            playbtn.setImageResource(R.drawable.btn_play);
        }

    }

}
