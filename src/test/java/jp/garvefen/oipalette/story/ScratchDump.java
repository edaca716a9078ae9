package jp.garvefen.oipalette.story;

import static org.robolectric.Shadows.shadowOf;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.photostory.activity.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchDump {
	static void shot(android.app.Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("/tmp/story/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
	}
	@Test
	public void dump() throws Exception {
		PhotoStoryLayoutPickerActivity picker = PhotoStoryTest.openPicker();
		shot(picker, "picker");
		int pos = Integer.parseInt(new String(java.nio.file.Files.readAllBytes(new File("/tmp/story/pos").toPath())).trim());
		PhotoStoryActivity story = PhotoStoryTest.pickTemplate(picker, pos);
		PhotoStoryTest.putPhoto(story, 0, PhotoStoryTest.photo("red", Color.rgb(170, 70, 60)));
		PhotoStoryTest.putPhoto(story, 1, PhotoStoryTest.photo("blue", Color.rgb(50, 70, 180)));
		jp.garvefen.oipalette.photostory.view.PhotoStoryLayout l = story.findViewById(R.id.photo_story_layout);
		if (l.getImageViewAt(2) != null) PhotoStoryTest.putPhoto(story, 2, PhotoStoryTest.photo("green", Color.rgb(60, 170, 70)));
		shot(story, "story");
		story.findViewById(R.id.story_save).performClick();
		Bitmap saved = PhotoStoryTest.decode(new File(Environment.getExternalStorageDirectory(), "Pictures/OIPalette/OIP000001.jpg"));
		saved = Bitmap.createScaledBitmap(saved, saved.getWidth() / 4, saved.getHeight() / 4, true);
		try (FileOutputStream o = new FileOutputStream("/tmp/story/saved.png")) { saved.compress(Bitmap.CompressFormat.PNG, 100, o); }
	}
}
