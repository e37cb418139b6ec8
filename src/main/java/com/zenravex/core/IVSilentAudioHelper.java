package com.zenravex.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

class IVSilentAudioHelper {
   // the encoded audio data
   public static class EncodedSilentFrame {
      public final ByteBuffer buffer;
      public final int size;
      public final int offset;
      public final int flags;
      public final MediaFormat outputFormat;

      public EncodedSilentFrame(ByteBuffer buffer, int offset, int size, int flags, MediaFormat outputFormat) {
         this.buffer = buffer;
         this.size = size;
         this.offset = offset;
         this.flags = flags;
         this.outputFormat = outputFormat;
      }
   }

   // audio format settings
   public static final int SAMPLE_RATE = 44100;
   public static final int CHANNEL_COUNT = 1;
   public static final int BYTES_PER_SAMPLE = 2;
   public static final int SAMPLES_PER_FRAME = 1024;
   public static final int BITRATE = 64000;

   // returns the number of frames we need for X microseconds of silent audio
   public static int CalculateSilentAudioFrameCount(long durationUs) {
      long frameDurationUs = GetFrameDurationUs();
      // Rounds up so the silence covers at least durationUs, e.g. 1000000 us / 23219 us per frame
      // is 43.07, so 44 frames.
      return (int) ((durationUs + frameDurationUs - 1) / frameDurationUs);
   }

   // creates an encoded 1024-sample single frame silent AAC
   public static EncodedSilentFrame GenerateEncodedSilentFrame() throws IOException {
      MediaFormat fmt = MediaFormat.createAudioFormat(
         MediaFormat.MIMETYPE_AUDIO_AAC,
         SAMPLE_RATE,
         CHANNEL_COUNT
      );

      fmt.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
      fmt.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
      fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

      // aac encoder
      MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
      // released however the encoding ends, so a codec error leaks no native codec
      try {
         encoder.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

         encoder.start();

         // queue silence
         byte[] silentFrameBytes = new byte[SAMPLES_PER_FRAME * BYTES_PER_SAMPLE]; // silence is actually zeroes
         // Waits up to 10 ms for an input buffer; if none is free, nothing is queued.
         int inputIndex = encoder.dequeueInputBuffer(10000);
         if (inputIndex >= 0) {
            ByteBuffer inputBuffer = encoder.getInputBuffer(inputIndex);
            ((Buffer) inputBuffer).clear();
            inputBuffer.put(silentFrameBytes);

            encoder.queueInputBuffer(
               inputIndex,
               0,
               silentFrameBytes.length,
               0,
               0
            );
         }

         // signal EOS with an empty buffer
         inputIndex = encoder.dequeueInputBuffer(10000);
         if (inputIndex >= 0) {
            encoder.getInputBuffer(inputIndex);
            encoder.queueInputBuffer(
               inputIndex,
               0,
               0,
               0,
               MediaCodec.BUFFER_FLAG_END_OF_STREAM
            );
         }

         // dequeue encoded frame
         EncodedSilentFrame out;
         MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
         MediaFormat outFormat = null;
         int timeouts = 0;

         while (true) {
            int outputIndex = encoder.dequeueOutputBuffer(info, 10000);
            IVUtility.VerboseLog("Dequeued output, size=" + info.size + ", flags=" + info.flags);

            // a codec that stays silent for a second gives no frame
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER && ++timeouts > 100) {
               throw new IOException("The audio encoder gave no frame in time");
            }

            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
               outFormat = encoder.getOutputFormat();

               IVUtility.VerboseLog("Successfully returned output format");
               continue;
            }

            if (outputIndex >= 0) {
               ByteBuffer out_buffer = encoder.getOutputBuffer(outputIndex);
               // Codec-config output and outputs of 2 bytes or less are released and skipped; the
               // first larger buffer is taken as the frame, and end of stream before it is an error.
               if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 2) {
                  // restrict the output buffer to the encoded data
                  ((Buffer) out_buffer).position(info.offset);
                  ((Buffer) out_buffer).limit(info.offset + info.size);

                  // the encoder owns its output buffer, so copy its contents into newly allocated non-direct memory
                  ByteBuffer heapBuffer = ByteBuffer.allocate(info.size);
                  heapBuffer.put(out_buffer); // this moves the position of out_buffer

                  ((Buffer) heapBuffer).flip();

                  // Released only after the copy, since the codec reuses the buffer once it is
                  // returned.
                  encoder.releaseOutputBuffer(outputIndex, false);

                  out = new EncodedSilentFrame(heapBuffer, 0, info.size, info.flags, outFormat);

                  // just a single frame
                  break;
               }

               encoder.releaseOutputBuffer(outputIndex, false);
               if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                  throw new IOException("The audio encoder ended without a frame");
               }
            }
         }

         // clean up encoder
         encoder.stop();

         // Offset is 0 because the copy starts at the beginning of its own buffer. outFormat stays
         // null if no format change was reported before the frame.
         return out;
      } finally {
         encoder.release();
      }
   }

   // returns the number of microseconds that each frame represents
   public static long GetFrameDurationUs() {
      // 1024 / 44100 s is 23219.95 us, truncated to 23219.
      return (long) ((SAMPLES_PER_FRAME / (float) SAMPLE_RATE) * 1000000L);
   }
}
