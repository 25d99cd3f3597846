/*
 * Decodes the first audio track of a file into 16-bit interleaved PCM with MediaExtractor and
 * MediaCodec, counting every length and position in channel samples (frames × channels). The
 * constructor calls open, which resets the read state, selects the track, derives the total from
 * the track's duration and starts the codec. getDecodeData copies bytes out of mPending and
 * refills it through decodeNext, which queues at most one input buffer and takes at most one
 * output buffer per call. setSeekPosition reopens the file for a backward seek and decodes and
 * discards its way forward. release frees both objects, and finalize calls it.
 */
package jp.selvedex.mle.pmg.player.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * MediaExtractor と MediaCodec で楽曲ファイルを 16bit PCM (インターリーブ) にデコードする。
 * サンプル数と位置はチャンネル付きサンプル数 (フレーム数 × チャンネル数) で扱う。
 */
public class MediaCodecDecoder {
    private static final String LOG_TAG = "LIBPMG";

    /**
     * Two bytes per 16-bit sample: byte counts are divided by this to give channel samples.
     */
    private static final int BYTES_PER_SAMPLE = 2;
    /** デコード待ちのタイムアウト(usec) */
    private static final long WAIT_TIMEOUT_USEC = 10000;

    private final String mPath;
    private MediaExtractor mExtractor = null;
    private MediaCodec mCodec = null;
    /**
     * Reused for every dequeueOutputBuffer call, which fills in the offset, size and flags of the
     * buffer it returns.
     */
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    private long mTotalSamples = 0;
    /** 次に返すサンプルの位置 */
    private long mPosition = 0;
    /** デコード済みで未取得のPCM */
    private byte[] mPending = new byte[0];
    /**
     * Index of the next unread byte in mPending. At or past its length the pending PCM is used up
     * and getDecodeData asks decodeNext for more.
     */
    private int mPendingOffset = 0;
    /**
     * Set once the end-of-stream input buffer is queued, after which no more input is fed.
     */
    private boolean mInputEnd = false;
    /**
     * Set when the codec returns a buffer flagged end of stream. decodeNext then returns false on
     * every call, so getDecodeData returns 0.
     */
    private boolean mOutputEnd = false;

    /**
     * 楽曲ファイルを開いてデコードを開始する。
     * 開けない場合は総サンプル数 0 となり、データは取得できない。
     * @param path 楽曲ファイルパス
     */
    public MediaCodecDecoder(String path) {
        mPath = path;
        open();
    }

    private void open() {
        // The read state is reset before the codec is rebuilt, because setSeekPosition calls open
        // again to restart from the beginning.
        mPosition = 0;
        mPending = new byte[0];
        mPendingOffset = 0;
        mInputEnd = false;
        mOutputEnd = false;
        try {
            mExtractor = new MediaExtractor();
            mExtractor.setDataSource(mPath);
            MediaFormat format = null;
            // Only the first track whose MIME type starts with "audio/" is selected, and later
            // tracks are ignored.
            for (int i = 0; i < mExtractor.getTrackCount(); i++) {
                MediaFormat trackFormat = mExtractor.getTrackFormat(i);
                String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                if (null != mime && mime.startsWith("audio/")) {
                    mExtractor.selectTrack(i);
                    format = trackFormat;
                    break;
                }
            }
            if (null == format) {
                Logger.e(LOG_TAG, "MediaCodecDecoder no audio track. path=" + mPath);
                release();
                return;
            }
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // A track with no stated duration gives a total of 0.
            long durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
            // The product is computed in double, and frames are rounded before multiplying by
            // channels, so the total is a multiple of the channel count: 2,500,000 us at 44100 Hz
            // in stereo gives 110250 frames, and 110250 × 2 = 220500.
            mTotalSamples = Math.round(durationUs * (double) sampleRate / 1000000.0) * channels;

            // The decoder matches the selected track's MIME type, and configure gets no surface,
            // no crypto and no flags, so it runs as a decoder.
            mCodec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            mCodec.configure(format, null, null, 0);
            mCodec.start();
        } catch (Exception e) {
            // On any exception the total goes to 0 and both objects are released. With mCodec
            // null, decodeNext returns false, so every read returns 0.
            Logger.e(LOG_TAG, "MediaCodecDecoder open failed. path=" + mPath + " " + e);
            mTotalSamples = 0;
            release();
        }
    }

    /**
     * stop may throw, so its failure is only logged and release still runs. Setting the fields to
     * null makes a second release do nothing and makes decodeNext return false.
     */
    private void release() {
        if (null != mCodec) {
            try {
                mCodec.stop();
            } catch (Exception e) {
                Logger.w(LOG_TAG, "MediaCodecDecoder stop failed. " + e);
            }
            mCodec.release();
            mCodec = null;
        }
        if (null != mExtractor) {
            mExtractor.release();
            mExtractor = null;
        }
    }

    /**
     * 楽曲の総サンプル数 (チャンネル付きサンプル数)
     */
    public long getTotalSamples() {
        return mTotalSamples;
    }

    /**
     * 現在位置 (チャンネル付きサンプル数)
     */
    public long getCurrentPosition() {
        return mPosition;
    }

    /**
     * デコードしたPCMを buf の先頭から書き込む
     * @param buf      書き込み先 (容量を超えては書き込まない)
     * @param samples  取得するチャンネル付きサンプル数
     * @param blocking true: デコーダーの出力を待つ  false: 今ある出力だけを返す
     * @return 書き込んだチャンネル付きサンプル数 (終端では 0)
     */
    public int getDecodeData(ByteBuffer buf, int samples, boolean blocking) {
        // want is in bytes and is capped by the buffer's capacity, not by its limit: a request for
        // 3000 samples into 4096 bytes gives min(3000, 2048) × 2 = 4096 bytes.
        int want = Math.min(samples, buf.capacity() / BYTES_PER_SAMPLE) * BYTES_PER_SAMPLE;
        // The duplicate has its own position and limit, so the caller's buf keeps its own. The
        // data is always written from index 0.
        ByteBuffer dst = buf.duplicate();
        dst.clear();
        int got = 0;
        while (got < want) {
            // decodeNext is called only once mPending is used up, so it may replace the array
            // without losing bytes. The loop stops early at end of stream, with no codec, or when
            // nothing is ready in time (at once when not blocking, or after the 10 ms wait when
            // blocking). A short count therefore does not always mean the end.
            if (mPendingOffset >= mPending.length) {
                if (false == decodeNext(blocking)) {
                    break;
                }
                continue;
            }
            int n = Math.min(want - got, mPending.length - mPendingOffset);
            // Each copy lands right after the bytes already written, at index got.
            dst.position(got);
            dst.put(mPending, mPendingOffset, n);
            mPendingOffset += n;
            got += n;
        }
        // The position moves forward by exactly the channel samples returned, so seeking and
        // reading share one count.
        mPosition += got / BYTES_PER_SAMPLE;
        return got / BYTES_PER_SAMPLE;
    }

    /**
     * 入力を1つ供給し、出力を1つ取り出す
     * @return 進展があった場合 true (終端または出力待ちでは false)
     */
    private boolean decodeNext(boolean blocking) {
        if (mOutputEnd || null == mCodec) {
            return false;
        }
        // When not blocking, the timeout of 0 makes both dequeue calls return at once.
        long timeout = blocking ? WAIT_TIMEOUT_USEC : 0;
        boolean progress = false;
        if (false == mInputEnd) {
            int inIndex = mCodec.dequeueInputBuffer(timeout);
            if (inIndex >= 0) {
                ByteBuffer inBuf = mCodec.getInputBuffer(inIndex);
                int size = mExtractor.readSampleData(inBuf, 0);
                // A negative size means the extractor has no more samples, so an empty buffer
                // flagged end of stream is queued to let the codec flush its last output.
                if (size < 0) {
                    mCodec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    mInputEnd = true;
                } else {
                    // The extractor's sample time becomes the presentation time, and advance moves
                    // to the next sample only after this one is queued.
                    mCodec.queueInputBuffer(inIndex, 0, size, mExtractor.getSampleTime(), 0);
                    mExtractor.advance();
                }
                progress = true;
            }
        }
        // The output side is tried even when no input buffer was free, so already decoded data
        // keeps flowing.
        int outIndex = mCodec.dequeueOutputBuffer(mBufferInfo, timeout);
        if (outIndex >= 0) {
            ByteBuffer outBuf = mCodec.getOutputBuffer(outIndex);
            mPending = new byte[mBufferInfo.size];
            outBuf.position(mBufferInfo.offset);
            outBuf.get(mPending, 0, mBufferInfo.size);
            mPendingOffset = 0;
            // The codec's buffer is given back only after its bytes are copied into mPending.
            // false means nothing is rendered.
            mCodec.releaseOutputBuffer(outIndex, false);
            // The buffer carrying the end flag still has its bytes copied above, so the last PCM
            // is not lost.
            if (0 != (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
                mOutputEnd = true;
            }
            progress = true;
        } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            progress = true;
        }
        return progress;
    }

    /**
     * 指定位置へシークする (後方へは先頭から開き直し、指定位置までデコードして読み捨てる)
     * @param position チャンネル付きサンプル数
     */
    public void setSeekPosition(int position) {
        long target = Math.max(0, position);
        // The decoder only moves forward, so a target behind the current position restarts from
        // the beginning.
        if (target < mPosition) {
            release();
            open();
        }
        // Each pass discards at most 2048 samples: seeking from 0 to 5000 reads 2048, 2048 and
        // 904.
        ByteBuffer skip = ByteBuffer.allocate(4096);
        while (mPosition < target) {
            int n = getDecodeData(skip, (int) Math.min(target - mPosition, skip.capacity() / BYTES_PER_SAMPLE), true);
            // Reads are blocking, so a result of 0 means the end or a stalled decoder, and the
            // position may stay short of the target.
            if (n <= 0) {
                break;
            }
        }
    }

    /**
     * デコーダーを解放する
     */
    @Override
    public void finalize() {
        release();
    }
}
