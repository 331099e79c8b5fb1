package com.pelraria.dd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.host.AppTestBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

public class MediaScreensTest extends AppTestBase {

	/**
	 * The field name must match the activity's own field. Because the instance is read fresh on
	 * each call, a recorder the activity replaces needs another call to be seen.
	 */
	private ShadowMediaRecorder recorder(Activity activity, String field) {
		return shadowOf((MediaRecorder) ReflectionHelpers.getField(activity, field));
	}

	private void assertPlaysAndSaves(Activity activity, String path, int saveId) {
		activity.findViewById(R.id.btnPlay).performClick();
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("file://" + path, play.getDataString());
		activity.findViewById(saveId).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(path, shadowOf(activity).getResultIntent().getStringExtra("data"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recordSoundStartsStopsPlaysAndReturnsTheAmrPath() {
		RecordAudioActivity audio = start(RecordAudioActivity.class, null);
		View ops = audio.findViewById(R.id.btnAudioOps);
		// The first click starts recording into a new .amr file under MEDIA_PATH. The second stops
		// and releases the recorder and hides the button, so the clip cannot be recorded over.
		ops.performClick();
		ShadowMediaRecorder mic = recorder(audio, "mMediaRecorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());
		String path = mic.getOutputPath();
		assertTrue(path.startsWith(Constants.MEDIA_PATH) && path.endsWith(".amr"));
		ops.performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, mic.getState());
		assertEquals(View.GONE, ops.getVisibility());
		assertPlaysAndSaves(audio, path, R.id.btnSaveAudio);
	}

	/** The phone's recorder while another app holds the microphone. */
	@Implements(MediaRecorder.class)
	public static class BusyMicrophone extends ShadowMediaRecorder {
		/**
		 * Throws from start as a phone does when another app holds the microphone.
		 */
		@Implementation
		protected void start() {
			throw new IllegalStateException("start failed");
		}
	}

	@Test
	@Config(shadows = BusyMicrophone.class)
	public void recordSoundWithABusyMicrophoneStaysReadyToRecord() {
		RecordAudioActivity audio = start(RecordAudioActivity.class, null);
		View ops = audio.findViewById(R.id.btnAudioOps);
		ops.performClick();
		// The second click arrives after the start failed. The button staying visible and Save
		// staying hidden show the screen went back to ready rather than treating the failed start
		// as a recording.
		ops.performClick();
		assertEquals(View.VISIBLE, ops.getVisibility());
		assertEquals(View.GONE, audio.findViewById(R.id.btnSaveAudio).getVisibility());
	}

	@Test
	public void leavingTheSoundRecorderWhileRecordingReleasesTheMicrophone() {
		ActivityController<RecordAudioActivity> audio = Robolectric.buildActivity(RecordAudioActivity.class).setup();
		audio.get().findViewById(R.id.btnAudioOps).performClick();
		ShadowMediaRecorder mic = recorder(audio.get(), "mMediaRecorder");
		// Cancelling while recording and tearing the screen down must release the microphone, or
		// it stays held after the screen is gone.
		audio.get().findViewById(R.id.btnRecordAudioCancel).performClick();
		audio.pause().stop().destroy();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, mic.getState());
	}

	@Test
	public void recordVideoShowsItsThumbnailAfterStoppingAndReturnsThe3gpPath() {
		RecordVideoActivity video = start(RecordVideoActivity.class, null);
		SurfaceView surface = (SurfaceView) video.findViewById(R.id.videoSurfaceView);
		// Each surface change prepares a recorder. The second change releases the first recorder
		// and removes its output file before a new one is prepared.
		shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 800, 480);
		ShadowMediaRecorder first = recorder(video, "recorder");
		shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 800, 480);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, first.getState());
		assertFalse(new File(first.getOutputPath()).exists());
		video.findViewById(R.id.btnRecordVideo).performClick();
		ShadowMediaRecorder camera = recorder(video, "recorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, camera.getState());
		String path = camera.getOutputPath();
		assertTrue(path.startsWith(Constants.MEDIA_PATH) && path.endsWith(".3gp"));
		// What the phone's recorder wrote: a two-second 320x240 clip.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		// The frame is placed at 1000000 microseconds, one second into the two-second clip.
		ShadowMediaMetadataRetriever.addFrame(path, 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));

		// The second click stops the recording. The thumbnail is built from the 320x240 frame and
		// scaled to 100 pixels wide.
		video.findViewById(R.id.btnRecordVideo).performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, camera.getState());
		ImageView thumbnail = (ImageView) video.findViewById(R.id.videoThumbnail);
		assertEquals(View.VISIBLE, thumbnail.getVisibility());
		assertEquals(100, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
		assertPlaysAndSaves(video, path, R.id.btnSaveVideo);
	}

	@Test
	public void recordVideoRecordsAgainAfterLeavingWhileRecording() {
		RecordVideoActivity video = start(RecordVideoActivity.class, null);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) video.findViewById(R.id.videoSurfaceView)).getFakeSurfaceHolder();
		holder.emitSurfaceChanged(0, 800, 480);
		video.findViewById(R.id.btnRecordVideo).performClick();
		video.surfaceDestroyed(holder); // left the screen
		holder.emitSurfaceChanged(0, 800, 480); // and came back
		video.findViewById(R.id.btnRecordVideo).performClick();
		// After the surface was destroyed mid-recording and then changed again, a click records
		// anew rather than acting as a stop.
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder(video, "recorder").getState());
	}

	/**
	 * Walks MEDIA_DIR and deletes deepest paths first, so each folder is empty by the time it is
	 * deleted.
	 */
	private static void removeMediaFolders() throws IOException {
		try (Stream<Path> files = Files.walk(Paths.get(Constants.MEDIA_DIR))) {
			files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		}
	}

	@Test
	public void recordVideoWithoutItsFolderSaysSoInsteadOfStarting() throws Exception {
		removeMediaFolders();
		RecordVideoActivity video = start(RecordVideoActivity.class, null);
		shadowOf((SurfaceView) video.findViewById(R.id.videoSurfaceView)).getFakeSurfaceHolder().emitSurfaceChanged(0, 800, 480);
		video.findViewById(R.id.btnRecordVideo).performClick();
		// With the media folders gone, the click shows the activity's fixed failure toast instead
		// of recording.
		assertEquals("录像失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void videoPreviewIsSizedFromItsExtrasSavesThePathAndCancelsWithNothing() {
		Intent intent = new Intent(app, VideoPreviewActivity.class).putExtra("video_path", Constants.MEDIA_PATH + "v.3gp")
				.putExtra("video_width", 320).putExtra("video_height", 240);
		VideoPreviewActivity preview = start(VideoPreviewActivity.class, intent);
		View videoView = preview.findViewById(R.id.videoView);
		// Measuring with unspecified specs shows the size the view takes from the width and height
		// extras, 320 by 240.
		videoView.measure(0, 0);
		assertEquals(320, videoView.getMeasuredWidth());
		assertEquals(240, videoView.getMeasuredHeight());
		((VideoView) videoView).pause();
		preview.findViewById(R.id.btnPlay).performClick();
		assertEquals(ShadowVideoView.START, shadowOf((VideoView) videoView).getCurrentVideoState());
		preview.findViewById(R.id.btnSaveVideo).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
		assertEquals(Constants.MEDIA_PATH + "v.3gp", shadowOf(preview).getResultIntent().getStringExtra("data"));

		// A second preview started from the same intent is cancelled: it returns RESULT_CANCELED
		// with no data and finishes.
		VideoPreviewActivity cancelled = start(VideoPreviewActivity.class, intent);
		cancelled.findViewById(R.id.btnRecordVideoCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertNull(shadowOf(cancelled).getResultIntent());
		assertTrue(cancelled.isFinishing());
	}

	/** The phone's surface, which hands out a canvas to draw on as a real one does. */
	@Implements(SurfaceView.class)
	public static class DrawableSurface extends ShadowSurfaceView {
		/**
		 * Left package-visible so the test can look, through Shadow.extract, at what was drawn on
		 * the surface.
		 */
		final Canvas canvas = new Canvas();
		/**
		 * lockCanvas always returns the one canvas above, so every drawing the activity makes ends
		 * up there.
		 */
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return canvas;
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/** A camera that cannot show its preview on the surface it is given. */
	@Implements(Camera.class)
	public static class NoDisplayCamera extends ShadowCamera {
		@Implementation
		protected void setPreviewDisplay(SurfaceHolder holder) {
			// Throws as a phone does when the preview cannot be shown on the given surface.
			throw new RuntimeException("setPreviewDisplay failed");
		}
	}

	@Test
	@Config(shadows = NoDisplayCamera.class)
	public void cameraThatCannotPreviewOnTheSurfaceOutlivesItsSurface() {
		SurfaceView preview = ReflectionHelpers.getField(start(CameraActivity.class, null), "mPreview");
		SurfaceHolder.Callback callback = (SurfaceHolder.Callback) preview;
		// Calls the preview's own callbacks in surface order. The test passes only if create,
		// change and destroy all complete despite the failed preview.
		callback.surfaceCreated(preview.getHolder());
		callback.surfaceChanged(preview.getHolder(), 0, 480, 320);
		callback.surfaceDestroyed(preview.getHolder());
	}

	/** The phone's camera, whose preview stops when it takes a picture. */
	@Implements(Camera.class)
	public static class PhoneCamera extends ShadowCamera {
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Stops the preview before taking the shot, as a phone does, so only the activity can
			// start it again.
			stopPreview();
			super.takePicture(shutter, raw, jpeg);
		}
	}

	@Test
	@Config(shadows = { DrawableSurface.class, PhoneCamera.class })
	public void cameraPreviewsOnTheSurfaceAndDpadCentreTakesAndDrawsAPicture() throws Exception {
		// Robolectric's camera hands over an empty picture; let it decode as the phone's JPEG would.
		ShadowBitmapFactory.setAllowInvalidImageData(true);
		CameraActivity camera = start(CameraActivity.class, null);
		// The preview surface is the first child of the content view.
		SurfaceView preview = (SurfaceView) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) preview.getHolder();
		// Every registered callback gets surfaceCreated before the 480x320 change, as the system
		// would deliver them.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(0, 480, 320);
		// The camera the preview opened, read through its private mCamera field.
		Camera device = ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "mPreview"), "mCamera");
		assertTrue(shadowOf(device).isPreviewing());
		assertEquals(holder, shadowOf(device).getPreviewDisplay());
		Camera.Parameters parameters = device.getParameters();
		// The preview size set on the camera is one of the sizes it lists as supported.
		assertTrue(parameters.getSupportedPreviewSizes().contains(parameters.getPreviewSize()));

		// Removing the folders before the shot shows the picture is saved even when its folder has
		// to be made again.
		removeMediaFolders();
		// A DPAD_CENTER key release takes the picture.
		camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		assertTrue(new File(Constants.MEDIA_PATH + "xxxx.jpg").length() > 0);
		// A canvas description that mentions a Bitmap shows the taken picture was drawn onto the
		// surface.
		assertTrue(shadowOf(((DrawableSurface) Shadow.extract(preview)).canvas).getDescription().contains("Bitmap"));
		// PhoneCamera stopped the preview on the shot, so previewing again means the activity
		// restarted it.
		assertTrue(shadowOf(device).isPreviewing());
	}
}
