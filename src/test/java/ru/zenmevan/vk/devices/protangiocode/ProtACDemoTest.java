package ru.zenmevan.vk.devices.protangiocode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenmevan.angiocode.ACodeDemoDevice;
import com.zenmevan.angiocode.AppHost;
import com.zenmevan.angiocode.AppTest;

import org.junit.Test;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import ru.zenmevan.vk.devices.DeviceInfo;
import ru.zenmevan.vk.devices.Protocol;
import ru.zenmevan.vk.devices.protangioscan.ProtAngioscan;
import ru.zenmevan.vk.mainuti.INIStream;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.vectors.PByteArray;
import ru.zenmevan.vk.vectors.JavaStruct;
import ru.zenmevan.vk.vectors.PByteBuffer;

/** The demo device's side of the link: frames the protocol writes, and the recorded test it replays. */
public class ProtACDemoTest extends AppTest {

	@Test
	public void FrameReadBackAndReplyAccepted() throws Exception {
		ACodeDemoDevice dev = new ACodeDemoDevice(new DeviceInfo("Demo", "AngioCode-301D", null, 637999463), AppHost.Start());
		ProtAngioscan p = (ProtAngioscan) dev.Prot;
		try {
			assertTrue(Exchange(p::GetStatus));
			assertTrue(Exchange(p::GetStatus));
			byte[] frame = (byte[]) p.OutBuffer.Items;
			assertEquals(p.OutBuffer.GetCount() - 4, MainUti.ExtractUint32(frame, 0));
			assertEquals(0x81000005, MainUti.ExtractUint32(frame, 4));
			assertEquals(0x80000005, p.LastReply);
			assertEquals(2, p.LastStatus);
			for (int i = 0; i < 31; i++)
				assertTrue(Exchange(p::GetStatus));
			assertEquals(0, p.CommandIndex);
			// A command the device does not know comes back as "not recognized", without an index.
			p.IgnoreReply = true;
			p.OutCommand(0x80000999);
			assertTrue(Exchange(() -> !p.InReply(null).WasError));
			assertTrue(p.WasAnyError());
		} finally {
			dev.EX.Close();
		}
	}

	@Test
	public void DemoBinParsesIntoWaveDescriptors() throws Exception {
		ACodeDemoDevice dev = new ACodeDemoDevice(new DeviceInfo("Demo", "AngioCode-301D", null, 637999463), AppHost.Start());
		ProtAngioscan p = (ProtAngioscan) dev.Prot;
		try {
			// VSFR_TEST_COMMAND = 1 starts a test, which loads Demo.bin
			assertTrue(Exchange(() -> p.WriteVirtSFR(0x60012, 1)));
		} finally {
			dev.EX.Close();
		}
		DemoWaveStore store = ProtACDemo.WaveStore;
		assertTrue(store.size() > 1);
		assertEquals(0, store.get(0).Ticks);
		for (int i = 0; i < store.size(); i++) {
			DemoWaveDescriptor d = store.get(i);
			if (i > 0)
				assertTrue(d.Ticks > store.get(i - 1).Ticks && d.PercentComplete > store.get(i - 1).PercentComplete);
			assertEquals(i, d.WaveCount);
			INIStream ini = new INIStream(d.ResultString);
			ini.OutSection("Results");
			assertTrue(d.ResultString, ini.In("HR", 0) > 0 && !ini.In("WT", "").isEmpty());
			assertTrue(d.WaveImage.Size > 0 && d.StressImage.Size > 0);
		}
	}

	@Test
	public void StringLengthsCountBytesAndBatchBitsKeepTheirPlaces() {
		ProtACDemo p = new ProtACDemo();
		// A zero-terminated name in Russian: its count is that of the bytes sent, the zero with them.
		p.Out("Иванов", true);
		assertEquals(p.OutBuffer.GetCount() - 4, MainUti.ExtractUint32((byte[]) p.OutBuffer.Items, 0));
		// A reply's string of 200 bytes, its length in one byte.
		byte[] text = new byte[200];
		Arrays.fill(text, (byte) 'a');
		p.InBuffer.Out((byte) 200).Out(text);
		assertEquals(new String(text), p.InString8());
		// Batch read of a register the device lacks, then one it has: the second's bit is set.
		new Protocol.VirtSFR(0x7001, "VSFR_KNOWN").IntValue = 5;
		PByteArray frame = new PByteArray();
		frame.Out(16).Out(0x8000082a).Out(2).Out(0x7000).Out(0x7001);
		p.InBuffer.FastFlush();
		p.DispatchCommand(frame);
		assertEquals(2, MainUti.ExtractUint32((byte[]) p.InBuffer.Items, 8));
		assertEquals(5, MainUti.ExtractUint32((byte[]) p.InBuffer.Items, 12));
	}

	/** One exchange on a worker thread, bounded in time, as the app's device threads run them. */
	private static boolean Exchange(BooleanSupplier call) throws Exception {
		boolean[] ok = {false};
		Thread t = new Thread(() -> ok[0] = call.getAsBoolean());
		t.start();
		t.join(10000);
		assertFalse("no reply", t.isAlive());
		return ok[0];
	}

	@Test
	public void BuffersCarryEncodedTextAndCompareContent() {
		// Text as the platform encodes it (UTF-8 on a phone: two bytes a letter here).
		String text = "Тест", encoded = new String(text.getBytes());
		PByteArray a = new PByteArray();
		a.Out(text, true);
		a.Out((byte) 7);
		assertEquals(encoded, a.InString(a.In32()));
		assertEquals(7, a.InBytes(1)[0]);

		JavaStruct st = new JavaStruct("Name");
		JavaStruct.JS_Bytes name = st.new JS_Bytes(12);
		name.set(text);
		assertEquals(encoded, name.get());

		// Same content, different bytes left past Size from earlier data.
		PByteBuffer b1 = new PByteBuffer(new byte[]{1, 2, 3, 4});
		PByteBuffer b2 = new PByteBuffer(new byte[]{9, 9, 9, 9});
		b1.SetData(new byte[]{5, 6}, 2);
		b2.SetData(new byte[]{5, 6}, 2);
		assertEquals(b1, b2);
	}
}
