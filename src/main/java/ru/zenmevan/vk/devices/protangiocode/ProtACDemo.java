/*
 * Simulates a device test by playing back recorded frames. Writing 1 to the test command register
 * resets the counters, enters the testing state and, on first use, loads the Demo.bin asset into
 * the static WaveStore. Each later dispatch of the status command picks the newest frame whose
 * time has come and writes a reply in the order ACTestState.Read parses. After the last frame it
 * marks the test done and replaces the WT result with A, B and C percentages.
 */
package ru.zenmevan.vk.devices.protangiocode;

import android.os.SystemClock;

import ru.zenmevan.vk.devices.protangioscan.ProtASDemo;
import ru.zenmevan.vk.mainuti.INIStream;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PSContainer;
import ru.zenmevan.vk.vectors.PByteArray;

public class ProtACDemo extends ProtASDemo {
	/**
	 * Static, so every instance shares the frames loaded by the first test start.
	 */
	public final static DemoWaveStore WaveStore = new DemoWaveStore();
	public class VSFR_TestCommand extends VirtSFR {
		public VSFR_TestCommand() {
			super(393234, "VSFR_TEST_COMMAND");
		}

		@Override
		public int SetInt(int n) {
			IntValue = n;
			// Only the value 1 starts a test; any other value is just stored.
			if (n == 1) {
				StartTickCount = SystemClock.elapsedRealtime();
				LastStatus |= 4;
				LastWave = null;
				FindVirtObjItem(14).StringBytes = null;
				C_Waves = B_Waves = A_Waves = 0;
				__TestState = 1;
				if (WaveStore.isEmpty()) {
					PByteArray ps;
					byte[] b = MainUti.getAssetFileAsBytes("Demo.bin", -1);
					ps = new PByteArray();
					ps.Out(b);
					// With an empty asset the state is still set to testing. The next dispatch
					// then finds a wave counter of 0 equal to the empty store size and ends the
					// test.
					if (ps.Count == 0) return 1;
					PSContainer<DemoImage> store = new PSContainer<>();
					while (ps.RemainingInBytes() > 0)
						store.add(new DemoImage(ps));
					// Times become relative to the first frame: ticks 5000 and 5400 become 0 and
					// 400. Every frame gets flags 7, test status 1, device status 6, wave count i
					// and progress i/size*100, so frame 1 of 4 gets 25.
					int start = store.get(0).Ticks;
					for (int i = 0; store.IsValidIndex(i); i++) {
						DemoImage di = store.get(i);
						di.Ticks -= start;
						WaveStore.add(new DemoWaveDescriptor(di.Ticks , 7, 1, 6, i, (int)((double)i/store.size()*100.), di.Results, di.WaveData, di.StressData));
					}
				}
			}
			return 1;
		}
	}
	@Override	public void OnDeviceCreated() {
		new VSFR_TestCommand();
	}

	public int __TestState = 0;		// 0 = Idle, 1 = Testing, 2 - Test done
	public long StartTickCount;
	public DemoWaveDescriptor LastWave;
	public int C_Waves, B_Waves, A_Waves;

	@Override
	public boolean DoDispatch(int Command, byte[] In) {
		switch (Command) {
			case -2147481589:
				boolean context_changed = false;
				if (__TestState == 1) {			// Running?
					int div = ACTest.SimulationAccel.get();
					// An index outside TabAccel falls back to 1. Index 1 gives 2, so after 3 s of
					// real time frames up to tick 6000 are due.
					div = div>=ACTest.TabAccel.length? 1 : ACTest.TabAccel[div];
					long wavetime = (SystemClock.elapsedRealtime() - StartTickCount)*div;
					// Last wave whose time has already come
					int idx = WaveStore.size() - 1;
					while (idx >= 0 && WaveStore.get(idx).Ticks > wavetime)
						idx--;
					DemoWaveDescriptor d1 = idx== -1? null : WaveStore.get(idx);
					if (d1 != null) {
						// Payloads are sent only on the dispatch that first reaches a new frame.
						context_changed = d1!=LastWave;
						LastWave = d1;
					}
				}
				int dispstatus = 0, wavectr;
				if (LastWave != null) {
					wavectr = WaveStore.DFind(LastWave);
					if (context_changed) {
						// The request flags are read at byte offset 8 of In. Bit 0x80 asks for
						// every part, next to the single bits 1, 2 and 4.
						int requestflags = MainUti.ExtractUint32(In, 8);
						if ((requestflags & 0x81) != 0) {
							// An empty result sends nothing and does not count toward the A, B and
							// C totals.
							if (!LastWave.ResultString.isEmpty()) {
								FindVirtObjItem(14).StringBytes = LastWave.ResultString.getBytes();
								INIStream ini = new INIStream(LastWave.ResultString);
								ini.OutSection("Results");
								String s = ini.In("WT", "-");
								if (s.equals("A")) A_Waves++;
								if (s.equals("B")) B_Waves++;
								if (s.equals("C")) C_Waves++;
								dispstatus |= 1;
							}
						}
						if ((requestflags & 0x82) != 0) {
							if (LastWave.WaveImage != null && LastWave.WaveImage.Size != 0)
								dispstatus |= 2;
						}
						if ((requestflags & 0x84) != 0) {
							if (LastWave.StressImage != null && LastWave.StressImage.Size != 0)
								dispstatus |= 4;
						}
					}
				} else wavectr = -1;
				// Turns the found index into a count: no frame yet gives 0, and the second frame
				// of 8 gives 2 and 25 percent.
				wavectr++;
				int percent = (int)((double)wavectr / WaveStore.size() * 100.);
				// The test ends only on a dispatch after the last frame has already been reported,
				// so that frame's payload goes out first.
				if (!context_changed && wavectr==WaveStore.size()) {
					__TestState = 2;
					VirtObjItem vobj = FindVirtObjItem(14);
					byte[] b = vobj.StringBytes;
					if (b!=null) {
						String s = new String(b);
						StringBuilder stat = MainUti.StringBuilderStore.GetObject();
						// For example, 10 waves with 3 graded A and 5 graded B give
						// "A:30,B:50,C:20". C is the remainder, so waves without an A or B grade
						// count toward C.
						int a = Math.round((float)A_Waves / wavectr * 100.f);
						int b_ = Math.round((float)B_Waves / wavectr * 100.f);
						int c = 100 - (a + b_);
						if (a != 0)
							stat.append(MainUti.fsstr("A:%d", a));
						if (b_ != 0)
							stat.append(MainUti.fsstr("%sB:%d", stat.length()==0? "" : ",", b_));
						if (c != 0)
							stat.append(MainUti.fsstr("%sC:%d", stat.length()==0? "" : ",", c));
						INIStream ini = new INIStream(s);
						ini.OutSection("Results");
						ini.GetItem("WT").Value = stat.toString();
						vobj.StringBytes = ini.BuildOutput().getBytes();
					}
				}

				// The test state sits in bit 8 and up and the payload flags in the low byte, which
				// is the split ACTestState.Read undoes.
				dispstatus |= (__TestState <<8) & ~0xFF;
				InBuffer.Out(dispstatus);
				InBuffer.Out(LastStatus);
				InBuffer.Out(wavectr);
				InBuffer.Out(percent);
				if ((dispstatus & 1)!=0)
					InBuffer.Out(LastWave.ResultString, true);
				if ((dispstatus & 2)!=0) {
					// Each image is written as its size followed by its bytes.
					InBuffer.Out(LastWave.WaveImage.Size);
					InBuffer.Out(LastWave.WaveImage.Data, 0, LastWave.WaveImage.Size);
				}
				if ((dispstatus & 4)!=0) {
					InBuffer.Out(LastWave.StressImage.Size);
					InBuffer.Out(LastWave.StressImage.Data, 0, LastWave.StressImage.Size);
				}
				break;
			// Other commands are not handled here and return false.
			default: return false;
		}
		return true;
	}
}

//______________________________________________ ProtACDemo ________________________________________________
