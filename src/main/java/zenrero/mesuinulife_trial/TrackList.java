/*
 * Holds the play state shared with MainActivity: the 1-based current track number, one of four
 * status constants, and track titles read line by line from the tracklist.txt asset. The
 * constructor loads the titles, sets an error flag instead of throwing when loading fails, and
 * starts at track 1 with status INIT. Line i of the file is the title of track i, and the track
 * count equals the number of lines. It also formats second counts as mm:ss for a MediaPlayer's
 * length or position.
 */
package zenrero.mesuinulife_trial;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * トラック番号や再生ステータスを保持するクラス
 */
public class TrackList {

    /**
     * Equals the number of lines read; stays 0 when loading fails.
     */
    private int max_track_num;
    /**
     * 1-based; callers keep it within 1 to max_track_num, since the setter does not check.
     */
    private int currentNum;
    public final static int STATUS_STOP  = 0; //停止中
    public final static int STATUS_PLAY  = 1; //再生中
    public final static int STATUS_PAUSE = 2; //一時停止
    /**
     * Means no player has been built yet; MainActivity.onStart uses it to run its first init.
     */
    public final static int STATUS_INIT = 3;  //初期化用

    private Context context;
    private int status;

    // トラックリスト読み込み時のエラーフラグ
    private boolean err_flg;

    // トラックリストを保持する配列
    private ArrayList<String> trackList;


    public TrackList(Context context)
    {
        this.context  = context;

        Log.d("mesuinulife_trial", "TrackList コンストラクタ");

        // 音声再生中かの状態を表す変数。
        // ## 現在のステータスは以下を想定。
        // 0:再生停止中(stoped), 1:再生中(running), 2:ポーズ(paused), 3:初期状態(initialized)
        err_flg = false;

        // Failure is reported through err_flg, which MainActivity checks right after construction
        // and then closes.
        if(!initTracklistData()) {
            err_flg = true;
        }

        status = TrackList.STATUS_INIT;
        currentNum = 1;
    }

    public boolean getErrFlg()
    {
        return err_flg;
    }


    //セット、ゲッター
    //最大トラック数
    public int getMaxNum(){
        return max_track_num;
    }

    //現在のトラック番号
    public int getCurrentNum(){
        return currentNum;
    }

    public void setCurrentNum(int currentNum){
        // No range check: getCurrentTrackName indexes currentNum - 1, and ArrayList.get throws
        // IndexOutOfBoundsException outside 1 to max_track_num.
        this.currentNum = currentNum;
    }

    //現在のstatus
    public int getStatus(){
            return  status;
    }

    /**
     * ステータスをセット
     * @param status
     */
    public void setStatus(int status){
        this.status = status;
    }
    /**
     * 現在のトラック番号を文字列として取得
     * @param left_zero_padding　左ゼロ埋めするかどうか
     * @return
     */
    public String getCurrentNumString(boolean left_zero_padding)
    {
        String currentNumStr;

        if(left_zero_padding){
            // 左ゼロ埋めする場合は、2ケタに
            currentNumStr = String.format("%1$02d", this.currentNum);

        } else {
            currentNumStr = String.valueOf(this.currentNum);
        }

        return currentNumStr;
    }

    /**
     * 現在のトラック名を取得
     * @return
     */
    public String getCurrentTrackName(){

        //　配列にトラックリスト取得
        if(trackList == null){
            return "";
        }

        // Converts the 1-based track number to a 0-based list index.
        return trackList.get(currentNum - 1);
    }



    /**
     *  トラックの再生時間の取得
     *  @param playTime 秒数 [s]
     * @return
     */
    public String transPlayTime(int playTime)
    {
        // 分
        int min = playTime / 60;
        // 秒
        int sec = playTime % 60;

        // Example: 185 s gives min 3 and sec 5, so "03:05"; minutes are not capped, so 6000 s
        // gives "100:00".
        return String.format("%1$02d", min)+":"+String.format("%1$02d", sec);
    }

    /**
     * トラックの再生時間の取得(トラックの総再生時間)
     *
     * @param mp
     * @return "xx:xx"の形のトラック再生時間
     */
    public String getTrackTime(MediaPlayer mp) {
        // Milliseconds to whole seconds, truncating: 185900 ms shows as "03:05".
        return transPlayTime(mp.getDuration() / 1000);
    }

    /**
     * 現在の再生時間の取得
     *
     * @param mp
     * @return "xx:xx"の形のトラック再生時間
     */
    public String getPlayingTime(MediaPlayer mp){
        return transPlayTime(mp.getCurrentPosition() / 1000);
    }


    /**
     * 　トラックリストテキストファイルからトラックリストを取得してメンバ変数にセット
     * @return 正否
     */
    private boolean initTracklistData()
    {

        // トラックリスト配列の初期化
        trackList = new ArrayList<String>();
        Resources rs = context.getResources();
        AssetManager am = rs.getAssets();

        try {
            //テキストファイルの読込準備
            InputStream is = am.open("tracklist.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            String line;
            //一行ずつ読み込む
            while (null != (line = br.readLine())) {
                // Every line, empty ones included, becomes one title.
                trackList.add(line);
            }

            br.close();
        }catch(Exception e){
            Toast.makeText(context,"トラックリストファイルの読込に失敗しました", Toast.LENGTH_LONG).show();
            return false;
        }
        // 最大トラック数を設定
        max_track_num = trackList.size();
        return true;
    }//end initTracklistData


}
