package kr.co.dravibex.sensor;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public final class MicLevelMonitor {
    MediaRecorder recorder;

    private Timer timer;
    private TimerTask timerTask;
    private String dataFileSuffix = "/dravibex.data";
    private long maxDurationMs = 60000L;

    private String dirPath;
    ReadingListener listener;

    public MicLevelMonitor(Context context, ReadingListener listener) {
        this.listener = listener;
        this.dirPath = context.getFilesDir().getAbsolutePath();
    }

    public final void start() {
        startRecording();

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public final void run() {
                // Peak amplitude is turned into a decibel figure; a silent or null recorder gives
                // log10(0), which is negative infinity and is then clamped to 40. The recorder is
                // read under the monitor's lock, so stop cannot stop or drop it mid-read.
                double volume;
                synchronized (MicLevelMonitor.this) {
                    volume = 20.0*Math.log10(((recorder != null) ? recorder.getMaxAmplitude() : 0.0) / 51805.5336/0.0002);
                }
                // Clamping to 40..75 keeps the reported value within 0..100; for example 57.5 dB
                // maps to (57.5-40)/35*100 = 50.
                if(volume <= 40) volume = 40.0;
                else if(volume >= 75) volume = 75.0;

                listener.onReading("MIC", String.valueOf((volume-40)/35*100.0));
            }
        };
        // The first reading comes one second after start, then one every 200 ms on the timer
        // thread, not the caller's thread.
        timer.schedule(timerTask, 1000L, 200L);
    }

    public final synchronized void stop() {
        stopAndDeleteFile();
        if(timer != null) timer.cancel();
    }

    //녹음 시작
    private void startRecording() {
        File root = new File(dirPath);
        if (!root.exists()) {
            root.mkdirs();
        }

        if (recorder == null) {
            try{
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                // After this many milliseconds the recorder stops on its own, so later ticks read
                // whatever getMaxAmplitude then returns.
                recorder.setMaxDuration((int) maxDurationMs);
                recorder.setOutputFile(dirPath + this.dataFileSuffix);
                recorder.prepare();
                recorder.start();
            } catch(Exception ex) {
                // A failed setup releases the recorder and leaves it null, and the timer then
                // reports 0 through the clamp instead of throwing.
                if(recorder != null) recorder.release();
                recorder = null;
            }
        }
    }
    //녹음 종료 및 파일 삭제
    private void stopAndDeleteFile() {
        if(recorder != null){
            try {
                recorder.stop();
            } catch (IllegalStateException e) {
                //  it is called before start()
            } catch (RuntimeException e) {
                // no valid audio/video data has been received
            } catch (Exception e) {

            }
            // Releasing frees the microphone, and dropping the reference lets a later start build
            // a fresh recorder, since startRecording only creates one when recorder is null.
            recorder.release();
            recorder = null;
        }

        File f = new File(dirPath + this.dataFileSuffix);
        if ( f.exists() ) {
            f.delete();
        }
    }
}
