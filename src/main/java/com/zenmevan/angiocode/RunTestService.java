/*
 * Runs a measurement on the connected device as an Android intent service. StartTest sets the
 * trace level of GET_TEST_STATE and writes the start values to the device. Each ReadTestState call
 * then polls the status under the protocol Locker, logs it, and turns it into info text and colors
 * in the shared static State. While the test runs, the poll collects wave images. On completion it
 * fetches the result string and passes the accumulated ReadState flags to State.Send. RTS points
 * to the live instance from construction until onDestroy.
 */
package com.zenmevan.angiocode;

import ru.zenmevan.vk.devices.ProtCommand;
import ru.zenmevan.vk.devices.Protocol;
import ru.zenmevan.vk.devices.protangiocode.ACTestState;
import ru.zenmevan.vk.devices.protangioscan.ProtAngioscan;
import ru.zenmevan.vk.mainuti.DIstr;
import ru.zenmevan.vk.mainuti.DIstrContainer;
import ru.zenmevan.vk.mainuti.DebugMessageObject;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PIntentService;

public class RunTestService extends PIntentService
{
	/**
	 * Set in the constructor and cleared at the end of onDestroy, so it is null whenever no
	 * service instance is alive.
	 */
	public static RunTestService RTS;
	/**
	 * This is the buffer for StartTest's batch write. Only its first two entries are set in this
	 * class.
	 */
	public final int[] VSFRValues = new int[32];
	/**
	 * Being static, this state outlives any single service instance, which is why onCreate resets
	 * it.
	 */
	static public final RTSTestState State = new RTSTestState();
	
	/**
	 * Maps status codes to names so that ReadTestState can log them. Codes from 256 upward mark an
	 * interrupted or failed test, and onDestroy relies on that split.
	 */
	public static final DIstrContainer 
	
			StateTable = new DIstrContainer(
				"tsNone", 	0, 			  //!< нет активного теста
				"tsRunning",  	1, 			  //!< идет измерение
				"tsCompleteOk",  	2, 			  //!< измерение завершено
				"tsPreparing",   	3, 			  //!< подготовка к началу измерения
				"tsCalibration",	4, 			  //!< калибровка
				"tsInsertFinger",5, 			  //!< ожидание ввода/вывода пальца

				"tsInterrupted",256,			  //!< тест прерван
				"MSG_TEST_INTERRUPTED",257, 	  //!< прервано оператором
				"MSG_ERR_EXTFLASH",258,			  //!< ошибка EXT-FLASH
				"MSG_ERR_FILE_OPEN",259,		  //!< ошибка открытия файла результата измерения
				"MSG_ERR_FILE_WRITE",260,		  //!< ошибка записи файла результата измерения
				"MSG_ERR_EXTFLASH_FULL",261,	  //!< нет места в EXT-FLASH
				"MSG_ERR_FILE_CLOSE",262,		  //!< ошибка обновления файла результата измерений
				"MSG_ERR_FILE_DELETE",263, 	  //!< не удалось удалить файл результата измерений, но память возвращена
				"MSG_FINGER_NONE",266,			  //!< отсутствие пальца
				"MSG_RD_RECORD",269,			  //!< скорость чтения данных для записи упала до потенциально критического уровня 

				"MSG_CALIBR_FAILED",273,		  //!< не удалось выполнить начальную калибровку

				"MSG_FINGER_WRONG_POS",275,	  //!< неправильное положение пальца
				"MSG_ERR_WAVE_NUM",276,		  //!< неправильное кол-во пульсовых волн
				"MSG_AGE_18",277,			  //!< не сертифицированно для тестируемых до 18 лет
				"MSG_ACCEL_MOTION",278,		  //!< мотодатчики обнаружили движение
				"MSG_ACCEL_ANGLE",279		  //!< мотодатчики обнаружили отклонение от заданного угла
			);
	
	public RunTestService()
	{
		super( "RunTestService", false );
		RTS = this;
	}
	
	public int GetTestState() throws Exception
	{
		// The command and its reply are kept together under the protocol Locker, so that other
		// traffic on the same protocol cannot interleave between them.
		synchronized ( MainActivity.Device.Prot.Locker )
		{
			// GET_TEST_STATE command
			MainActivity.Device.Prot.OutCommand( -2147481589 );
			MainActivity.Device.Prot.OutBuffer.Out( 15 );
			MainActivity.Device.Prot.InReply( null );
			if ( MainActivity.Device.Prot.WasError  )
				MainUti.__throw();
			return State.LastTestState.Read( MainActivity.Device );
		}
	}
	
	public boolean ReadTestState() throws Exception
	{
		// Refuses to poll when there is no device or the protocol already holds an error.
		if ( (MainActivity.Device==null) || MainActivity.Device.Prot.WasError )
			MainUti.__throw("Device error");

		// Holding State keeps the status read, the wave image copies and Send together as one step
		// for other code that locks State.
		synchronized ( State )
		{
			int	ReadState = GetTestState();
			ACTestState LastState = State.LastTestState;
			//debugging only!!!
			if ( MainActivity.Device.IsDemo && MainActivity.SimulateTestError.get() && (LastState.WaveCount==20) )
			{
				 // In demo mode, with the simulate flag on, the state is marked 512 once the wave
				 // count reaches 20, and then the call throws.
				 LastState.TestStatus = 512;
				 MainUti.__throw("Simulated Error");
			}

			int TestStatus = LastState.TestStatus;
			int RepStatus  = LastState.ReplyFlags;

			// trace level of GET_TEST_STATE: 1 = normal, 3 = critical
			ProtCommand Command = Protocol.FindCommandInTable( -2147481589 );
			byte Trace = (Command!=null) ? Command.TraceLevel : 3;

			// bit 0 of the reply flags: info line present
			if ( (Trace == 1) || ((RepStatus & 1)!=0) )
			{
				Object o[] = new Object[4];
				// A status missing from StateTable is logged as its numeric form from IntToDecBin.
				DIstr dis = StateTable.FindByData( TestStatus );

				o[0] = dis!=null ? dis.string : MainUti.IntToDecBin(TestStatus);
				o[1] = LastState.WaveCount;
				o[2] = LastState.PercentComplete;
				o[3] = ProtAngioscan.BuildStatusString( LastState.DeviceStatus );

				MainUti.LogD( "State: %s, Waves: %d (%d%%), %s\n",o);
				if ( ((RepStatus & 1)!=0) )
					MainUti.LogD( " \"%s\"\n", LastState.ResultString.replace("\n", "\t") );

				// The trace level is looked up again before the detailed lines are logged.
				Command = Protocol.FindCommandInTable( -2147481589 );
				Trace = (Command!=null) ? Command.TraceLevel : 3;
				if ( Trace == 1 )
				{
					if ((RepStatus&2)!=0)
						MainUti.LogD( " Wave: Length = %d\n", LastState.WaveImage.Size );
					if ((RepStatus&4)!=0)
						MainUti.LogD( " Stress: Length = %d\n", LastState.StressImage.Size );
					if ((RepStatus&8)!=0)
						MainUti.LogD( " Accelerator warning\n" );
				}
				}


			int ResID = 0;
			int clrId = R.color.CID_MB_INFO;
			// Statuses 3, 4 and 5 each show a highlighted message and end the call early. Status 5
			// uses orange instead of the info color.
			switch (TestStatus)
			{
			  case 3:	// preparing

				  ResID = R.string.MSG_ST_FINGER;
				  break;

			  case 4: ResID = R.string.MSG_CALIBRATING; break;	// calibration

			  case 5: ResID = R.string.MSG_NO_FINGER;	// waiting for finger

				  clrId = R.color.CID_R_ORANGE;
				  break;
			}

			if ( ResID != 0 )
			{
				State.SetInfoText( true, MainUti.GetColor(clrId), true, ResID );
				return true;
			}
			else if ( TestStatus == 1 )	// running
			{
				State.SetInfoText( true, GUI.GetDefaultTextColor(), false, R.string.MSG_TEST_PROGRESS );

				// info line and wave image both present
				if ( !MainActivity.GetCard().IsInstalled() && ((LastState.ReplyFlags&3)==3) )
				{
					  int WaveIndex = -1;
					  // The WT= marker in the info line chooses slot 0, 1 or 2. A reply without a
					  // marker stores nothing.
					  if ( LastState.ResultString.contains("\nWT=A\n") )
					    WaveIndex = 0;
					  else if (  LastState.ResultString.contains("\nWT=B\n") )
						WaveIndex = 1;
					  else if (  LastState.ResultString.contains("\nWT=C\n") )
						WaveIndex = 2;
					  if ( WaveIndex != -1 )
					  {
						  State.WaveImages[WaveIndex].CopyFrom( LastState.WaveImage );
						  // The same image also fills the first other slot that is still empty.
						  // With all slots empty, a WT=B image fills slot 1 and slot 0. A later
						  // WT=C image fills only slot 2, because slots 0 and 1 are taken.
						  for ( int i = 0; i < State.WaveImages.length; ++i )
							  	if ( (i != WaveIndex) && (State.WaveImages[i].IsEmpty()) )
							  	{
							  		State.WaveImages[i].CopyFrom( LastState.WaveImage );
							  		break;
								 }
					  }
				}//if no card
			  } //if running
			if ( TestStatus == 2 )	// complete
			{
				// If the string read succeeds, it replaces the info line and sets bit 0x10. Bit 1
				// is set either way.
				String s = ((ProtAngioscan)MainActivity.Device.Prot).ReadVirtString( 14, "cp1251" );
				if ( s != null )
				{
					LastState.ResultString = s;
					ReadState |= 0x10;
				}
				State.SetInfoText( false, MainUti.GetColor(R.color.CID_SUCCESS), false, R.string.MSG_TEST_COMPLETE );
				ReadState |= 1;
			}

			// A running test whose read returned 0 sends nothing. Every other status is passed to
			// State.Send.
			if ( (ReadState!=0) || (TestStatus!=1) )
				State.Send( ReadState );

			return true;
		}
	}

	public void StartTest() throws Exception
	{
		boolean TraceStGet = MainActivity.TraceGetTestState.get();
		// Level 1 logs every poll in full, and level 3 limits GET_TEST_STATE logging to critical
		// traces.
		Protocol.SetTraceLevel( TraceStGet ? (byte)1 : (byte)3, -2147481589 );
		if ( !TraceStGet )
			MainUti.LogD("[==== Tracing of GET_TEST_STATE disabled in Expert Settings ====]\n" );
		VSFRValues[0] = VSFRValues[1] = 1;
		synchronized ( MainActivity.Device.Prot.Locker )
		{
			// The batch write must report 3, or the start is treated as failed.
			if ( MainActivity.ProtAS.WriteVirtSFRBatch( VSFRValues, 393237, 393234 ) != 3 )
				MainUti.__throw("Failed to write VSFRs");
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		State.Reset();
	}
	@Override
	public void onDestroy()
	{
		if ( MainActivity.DeviceConnected() )
		{
			// stop a test that is still active
			if ( (State.LastTestState.TestStatus != 0) && (State.LastTestState.TestStatus != 2) && (State.LastTestState.TestStatus < 256) )
				try
				{
					try (DebugMessageObject d = new DebugMessageObject(this, true))
					{
						synchronized (MainActivity.Device.Prot.Locker)
						{
							MainActivity.Device.Prot.WriteVirtSFR(393234, 0);
						}
					}
				}
				catch (Exception e) { }
		}
		super.onDestroy();
		RTS = null;

	}
	
}
