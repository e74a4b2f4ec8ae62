/*
 * Holds what is shown for a running test: an info message with its color, blinking flag and
 * message id, three wave image buffers and the last device test state. Copy and SetInfoText lock
 * on the object, so one thread can update it while another takes a snapshot. SetInfoText can
 * report a change by posting a custom event through Send.
 */
package com.zenmevan.angiocode;

import ru.zenmevan.vk.devices.protangiocode.ACTestState;
import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.vectors.PByteBuffer;

public class RTSTestState {
    public ACTestState LastTestState;
    public String InfoText;
    public int InfoTextColor;
    public boolean InfoTextBlinking;

    public int InfoTextMsgId;

    /**
     * LastTestState must exist before Reset, which writes its fields; WaveImages is already filled
     * by its field initializer.
     */
    public RTSTestState() {
        LastTestState = new ACTestState();
        Reset();
    }

    public PByteBuffer WaveImages[] = new PByteBuffer[] { new PByteBuffer(), new PByteBuffer(), new PByteBuffer() };

    /**
     * Writes this object's text, color, blinking flag, wave images and test state into Where,
     * holding only this object's lock.
     */
    public void Copy(RTSTestState Where) { synchronized (this) {
        Where.InfoText = InfoText;
        Where.InfoTextColor = InfoTextColor;
        Where.InfoTextBlinking = InfoTextBlinking;
        for (int i = 0; i < WaveImages.length; ++i)
            Where.WaveImages[i].CopyFrom(WaveImages[i]);

        LastTestState.Copy(Where.LastTestState);
    }} //Copy

    public void Reset() {
        InfoText = MainUti.Rstring(R.string.MSG_TEST_PROGRESS);
        InfoTextColor = GUI.GetDefaultTextColor();
        InfoTextBlinking = false;
        InfoTextMsgId = 0;

        // Reset returns everything to the default progress message and clears all image data.
        LastTestState.PercentComplete = 0;
        LastTestState.WaveCount = 0;
        LastTestState.DeviceStatus = 0;
        LastTestState.ReplyFlags = 0;
        LastTestState.TestStatus = 0;
        LastTestState.ResultString = null;
        LastTestState.WaveImage.SetData(null);
        LastTestState.StressImage.SetData(null);
        for (PByteBuffer WaveImage : WaveImages)
            WaveImage.SetData(null);
    }

    public void Send(int Flags) {
        EvHandler.Send_OnCustomEvent(10005, Flags, 0, !MainActivity.TraceGetTestState.get(), false);
    }

    public void SetInfoText(boolean Process, int TextColor, boolean Blinking, int MsgId, Object... args) {
        synchronized (this) {
            // The text is reformatted only when the message id, color or blinking changes. A call
            // with the same three values but new args keeps the old text and sends nothing.
            if ((InfoTextMsgId != MsgId) || (InfoTextColor != TextColor) || (InfoTextBlinking != Blinking)) {
                InfoTextMsgId = MsgId;
                InfoText = MainUti.fsstr(MsgId, args);
                InfoTextColor = TextColor;
                InfoTextBlinking = Blinking;
                // Process decides whether the change is posted, with flag 1.
                if (Process)
                    Send(1);
            }
        }
    }

}
