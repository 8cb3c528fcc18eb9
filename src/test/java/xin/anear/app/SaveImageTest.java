/*
 * Checks how the page saves an image. A base64 image data URL is decoded and written both to the
 * app's external Pictures folder and, through MediaStore, to the gallery, and the answer tells
 * which copies landed. The shadow content resolver records the values of each insert and update
 * and routes writes for the first inserted item into a test stream. That stream can be made to
 * fail, which tests partial and denied saves.
 */
package xin.anear.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** J5: the page saves an image through {@code anearSave.saveImage(dataUrl, fileName)}. */
@RunWith(RobolectricTestRunner.class)
public class SaveImageTest {
  private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
  /**
   * NO_WRAP keeps the base64 on one line, as a data URL needs.
   */
  private static final String IMAGE_URL =
      "data:image/png;base64," + Base64.encodeToString(IMAGE, Base64.NO_WRAP);
  /**
   * The URI the first gallery insert gets, because setNextDatabaseIdForInserts(1) in launch()
   * fixes its id.
   */
  private static final Uri GALLERY_ITEM =
      ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);

  private WebView webView;
  private File externalFiles;
  private ShadowContentResolver gallery;

  @Before
  public void launch() throws Exception {
    MainActivity activity = (MainActivity) AppLauncher.launch().get();
    webView = activity.getBridge().getWebView();
    // Root for the app copy, which is saved under its Pictures folder.
    externalFiles = activity.getExternalFilesDir(null);
    gallery = shadowOf(activity.getContentResolver());
    gallery.setNextDatabaseIdForInserts(1);
  }

  @Test
  public void imageGoesToTheAppsPicturesAndToTheGallery() throws Exception {
    ByteArrayOutputStream galleryBytes = new ByteArrayOutputStream();
    // Writes to that item go into the buffer, so the gallery copy can be compared byte for byte.
    gallery.registerOutputStream(GALLERY_ITEM, galleryBytes);

    assertEquals("ok", save(IMAGE_URL, "cat.png"));
    assertArrayEquals(IMAGE, Files.readAllBytes(new File(externalFiles, "Pictures/cat.png").toPath()));
    assertArrayEquals(IMAGE, galleryBytes.toByteArray());
    // The item is inserted as pending, with the name, the MIME type from the data URL and a folder
    // under Pictures; a later update clears pending.
    ContentValues asked = gallery.getInsertStatements().get(0).getContentValues();
    assertEquals("cat.png", asked.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    assertEquals("image/png", asked.getAsString(MediaStore.Images.Media.MIME_TYPE));
    assertEquals("Pictures/近心", asked.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    assertEquals(1, (int) asked.getAsInteger(MediaStore.Images.Media.IS_PENDING));
    ContentValues done = gallery.getUpdateStatements().get(0).getContentValues();
    assertEquals(0, (int) done.getAsInteger(MediaStore.Images.Media.IS_PENDING));
  }

  @Test
  public void onlyTheAppCopyAnswersOkAppUnderTheDefaultName() throws Exception {
    // Writing the gallery copy throws, so only the app copy lands.
    gallery.registerOutputStream(GALLERY_ITEM, refusing(new IllegalStateException("disk full")));

    // A blank name falls back to anear.png.
    assertEquals("ok:app", save(IMAGE_URL, " "));
    assertTrue(new File(externalFiles, "Pictures/anear.png").isFile());
  }

  @Test
  public void onlyBase64ImageDataUrlsAreSupported() throws Exception {
    // Each of these is rejected: a non-image type, no comma before the data, no base64 marker. A
    // well-formed URL with nothing after the comma gives error:empty instead.
    assertEquals("unsupported", save("data:text/plain;base64,QUJD", "a.png"));
    assertEquals("unsupported", save("data:image/png;base64", "a.png"));
    assertEquals("unsupported", save("data:image/png,QUJD", "a.png"));
    assertEquals("error:empty", save("data:image/png;base64,", "a.png"));
    // None of these reached the gallery.
    assertTrue(gallery.getInsertStatements().isEmpty());
  }

  @Test
  public void nameThatLeavesPicturesWritesNoAppCopyButTheGalleryIsTried() throws Exception {
    gallery.registerOutputStream(GALLERY_ITEM, refusing(new SecurityException("no permission")));

    // The name climbs out of Pictures, so no app copy is written, yet the gallery insert is still
    // made, and its SecurityException becomes denied.
    assertEquals("denied", save(IMAGE_URL, "../x.png"));
    assertFalse(new File(externalFiles, "x.png").exists());
    assertEquals(1, gallery.getInsertStatements().size());
  }

  private String save(String dataUrl, String fileName) throws Exception {
    return (String) Page.call(webView, "anearSave", "saveImage", dataUrl, fileName);
  }

  /**
   * Every write throws the given failure, which makes the gallery's output stream fail.
   */
  private static OutputStream refusing(RuntimeException failure) {
    return new OutputStream() {
      @Override
      public void write(int b) {
        throw failure;
      }
    };
  }
}
