/*
 * Password box that, on OK, decrypts the USize.bin asset with AES and shows the result as an image
 * in place of the FrgAbout view. A missing asset, a decryption error or an undecodable result just
 * returns and leaves the screen unchanged.
 */
package ru.zenmevan.vk.ptoolbaractivity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenmevan.angiocode.R;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.MessageBoxer;

public class UnlockBoxer extends MessageBoxer {
  public final FrgAbout About;

  public UnlockBoxer(FrgAbout fragment, int requestCode) {
    super(requestCode);
    this.About = fragment;
  }

  @Override
  public void OnPositiveResult() {
    byte[] Data = MainUti.getAssetFileAsBytes("USize.bin", -1);
    if(Data == null) return;
    String Password = GetChildText(R.id.IDC_PASSWORD);
    // Key and IV are both the MD5 of the password
    try {
      // MD5 yields 16 bytes, giving an AES-128 key and an IV of one block.
      byte[] Key = MainUti.MD5(Password.getBytes(StandardCharsets.UTF_8));
      SecretKeySpec KeySpec = new SecretKeySpec(Key, "AES");
      Cipher AES = Cipher.getInstance("AES/CBC/PKCS5Padding");
      AES.init(Cipher.DECRYPT_MODE, KeySpec, new IvParameterSpec(Key));
      // A wrong password usually fails the padding check and lands in the catch; if the padding
      // happens to pass, the bitmap decode below returns null instead.
      Data = AES.doFinal(Data);
    } catch(Exception e) {
      MainUti.LogError(e, "DoAES failed");
      Data = null;
    }
    if(Data == null) return;
    Bitmap image = BitmapFactory.decodeByteArray(Data, 0, Data.length);
    if(image == null) return;
    ViewGroup parentView = (ViewGroup) About.getView();
    // The fragment's own views are discarded and replaced by the image layout inflated into the
    // same container.
    parentView.removeAllViews();
    About.getActivity().getLayoutInflater().inflate(R.layout.frg_usize, parentView, true);
    ((ImageView) GUI._FindChild(parentView, R.id.IDC_IMAGE_VIEW)).setImageBitmap(image);
    parentView.requestLayout();
  }

  @Override
  public void PostSetup() {
    // The password field gets focus and the keyboard opens as soon as the box is set up.
    GiveFocus(R.id.IDC_PASSWORD);
    GUI.ShowKeyboard(true);
  }
}
