/*
 * Drives a USB device through the framed command protocol of the Protocol base class, and keeps
 * the device's firmware in step with a firmware file shipped in the app's assets. Boot sets up the
 * exchange and reads the status and versions, then CheckSignature compares the device's stored
 * signature with the file header's timestamp. If they differ, LoadTarget flashes the file block by
 * block, and ReInit reconnects each time the device drops off USB around its loader. LastStatus
 * bit 0 (BOOT_BIT) decides whether to reset into the loader or start the target. The static tables
 * decode status words and flash result codes, and the nested JavaStruct classes give the byte
 * layouts of the device and file records.
 */
package ru.zenmevan.vk.devices.protangioscan;

import android.graphics.Color;
import android.os.SystemClock;

import com.zenmevan.angiocode.R;

import java.util.Arrays;

import ru.zenmevan.vk.devices.ProtCommand;
import ru.zenmevan.vk.devices.Protocol;
import ru.zenmevan.vk.mainuti.DIstr;
import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.IntList;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.MessageBoxer;
import ru.zenmevan.vk.mainuti.PBoolOption;
import ru.zenmevan.vk.mainuti.PTime;
import ru.zenmevan.vk.mainuti.Random16;
import ru.zenmevan.vk.mainuti.TimedTrigger;
import ru.zenmevan.vk.vectors.JavaStruct;
import ru.zenmevan.vk.vectors.PByteArray;

public class ProtAngioscan extends Protocol {

  /**
   * When set, CheckSignature reports a mismatch even for a matching signature, which forces a
   * reflash, unless IgnoreSignature is set.
   */
  public static PBoolOption ForceTargetUpdate = PBoolOption._PBoolOptionFalse("ForceTargetUpdate");

  public int ApkTargetVersionHigh;
  public int ApkTargetVersionLow;
  public boolean BootComplete;
  public int BootVersionNumber;
  public int DeviceTargetVersionHigh;
  public int DeviceTargetVersionLow;
  /**
   * Set to -1 before the confirmation dialog and written by its callback on another thread;
   * volatile so that LoadTarget's polling loop sees the answer.
   */
  public volatile int FWReturnCode;
  public boolean IgnoreSignature;
  /**
   * Last status word read by GetStatus; bit 0 is BOOT_BIT, which Boot and LoadTarget test to tell
   * the loader from the running target.
   */
  public int LastStatus;
  public int LockedByInterface;
  /**
   * Created lazily by Boot and filled by ReadFlashArea with area 1; it may grow past its declared
   * layout when the device reports a larger area.
   */
  public tPUBLIC_API PublicFlashArea;
  /**
   * Created on the first ReadFlashArea; each read reseeds it from the reply before DecodeRandom
   * uses it.
   */
  public Random16 R16;
  public tHwConfig HWConfStruct = new tHwConfig();
  public final ASFileHeader ASFHeader = new ASFileHeader();
  public final ACFirmwareFileHeader ASFirmwareHeader = new ACFirmwareFileHeader();
  /**
   * Starts at -1 so that the first FinalizeOutput after a reset or reconnect stamps index 0.
   */
  public int CommandIndex = -1;
  public boolean IncrementCommandIndex = true;
  public boolean ReadyForExchange = true;
  public boolean SignatureMatch = true;
  public String BootVersionString = "";
  public String TargetVersionString = "";
  public PhUSBDeviceSignature Signature = new PhUSBDeviceSignature();

  /**
   * Maps flash result codes returned after flash commands to names for GetFlashStatus.
   */
  public static final DIstr[] FlashStatusTab = {
          new DIstr("FLASH_OK", 0),
          new DIstr("FLASH_INV_ADDR", 1),
          new DIstr("FLASH_WR_PROT", 2),
          new DIstr("FLASH_NOT_BLANK", 3),
          new DIstr("FLASH_VERIFY", 4),
          new DIstr("FLASH_ERASE", 5),
          new DIstr("FLASH_PROG", 6),
          new DIstr("FLASH_INIT_ER", 7),
          new DIstr("FLASH_SIGN_ER", 8),
          new DIstr("FLASH_INVALID_CRC", 9),
          new DIstr("FLASH_INVALID_KEY_NUMB", 10),
          new DIstr("FLASH_INVALID_SIGN", 11),
          new DIstr("FLASH_INVALID_AREA_NAME", 12),
          new DIstr("FLASH_INVALID_TARGET", 13),
          new DIstr("FLASH_RDP_ERROR", 14),
  };

  /**
   * Single-bit masks matched against each set bit in BuildStatusString; the first entry whose
   * value equals the mask gives the name.
   */
  public static final DIstr[] StatusBits = {
          new DIstr("BOOT_BIT", 0x1),
          new DIstr("INIT_BIT", 0x2),
          new DIstr("RUN_BIT", 0x4),
          new DIstr("DEBUG_BIT", 0x8),
          new DIstr("LCD_BIT", 0x10),
          new DIstr("SDC_BIT", 0x20),
          new DIstr("EMU_BIT", 0x40),
          new DIstr("USB_TIMEOUT", 0x80),
          new DIstr("IR1_LED_BIT", 0x100),
          new DIstr("IR2_LED_BIT", 0x200),
          new DIstr("FRAME_BIT", 0x400),
          new DIstr("ACC_BIT", 0x800),
          new DIstr("Ch1 Enabled", 0x10000),
          new DIstr("Ch1 Not Connected", 0x20000),
          new DIstr("Ch1 High Freq", 0x40000),
          new DIstr("Ch1 Read Overflow", 0x80000),
          new DIstr("Ch2 Enabled", 0x1000000),
          new DIstr("Ch2 Not Connected", 0x2000000),
          new DIstr("Ch2 High Freq", 0x4000000),
          new DIstr("Ch2 Read Overflow", 0x8000000),
          new DIstr("VALVE_FAST_BIT", 0x10000000),
          new DIstr("VALVE_SLOW_BIT", 0x20000000),
          new DIstr("CH1_ADC_ENA_BIT", 0x100000),
          new DIstr("CH2_ADC_ENA_BIT", 0x200000),
          new DIstr("CH_ADC1_OF_BIT", 0x400000),
          new DIstr("CH_ADC2_OF_BIT", 0x800000),
          new DIstr("PRESS_BIT", 0x80000000),
          new DIstr("PRESS_2_BIT", 0x40000000),
          new DIstr("CH1_SpO2_BIT", 0x1000),
          new DIstr("CH2_SpO2_BIT", 0x2000),
          new DIstr("CALIB_ERROR_BIT", 0x40000000),
  };

  /**
   * Builds "Status = XXXXXXXX" followed by a name for every set bit, lowest bit first; for example
   * 0x5 gives "Status = 00000005: BOOT_BIT, RUN_BIT".
   */
  public static String BuildStatusString(int a_Status) {

    DIstr[] AllStatuses = StatusBits;
    int Len = 32;
    StringBuilder sb = MainUti.StringBuilderStore.GetObject();
    sb.append(MainUti.fsstr("%s = ", "Status"));
    sb.append(MainUti.fsstr("%08X", a_Status));
    boolean WasAppend = false;
    for (int i = 0; i < Len; i++) {
      // Tests all 32 bits; at i = 31 the shift gives the sign bit 0x80000000, which matches
      // PRESS_BIT.
      int Mask = 1 << i;
      if ((a_Status & Mask) != 0) {
        // The first named bit is preceded by ": " and each later one by ", ".
        sb.append(WasAppend ? ", " : ": ");
        WasAppend = true;
        boolean WasFound = false;
        for (DIstr trIstr : AllStatuses) {
          if (Mask == trIstr.Data) {
            sb.append(trIstr.string);
            WasFound = true;
            break;
          }
        }
        // A set bit with no table entry prints as its hex mask, for example 0x4000.
        if (!WasFound) {
          sb.append(MainUti.fsstr("0x%X", Mask));
        }
      }
    }
    return sb.toString();
  }

  /**
   * Command codes registered with the base class; the entries built from command classes supply
   * their own codes, the rest are plain name/code pairs used for lookup and tracing.
   */
  public static final ProtCommand[] ASCommands = {
          new GetStatusCommand(),
          new SetExchangeCommand(),
          new ReadVirtSFRCommand(),
          new WriteVirtSFRCommand(),
          new ReadVirtStringCommand(),
          new WriteVirtStringCommand(),
          new ReadVirtSFRBatchCommand(),
          new WriteVirtSFRBatchCommand(),
          new ReadVirtStringBatchCommand(),
          new WriteVirtStringBatchCommand(),
          new SDRdDirCommand(),
          new ProtCommand("GET_TEST_STATE", -2147481589),
          new ProtCommand("SET_LOCAL_TIME", -2147481084),
          new ProtCommand("RD_SIGNAT", -2147483391),
          new ProtCommand("WR_SIGNAT", -2147483390),
          new ProtCommand("START_TARGET", -2147483388),
          new ProtCommand("FLASH_INIT", -2147483387),
          new ProtCommand("RESET_TARGET", -2147483639),
          new ProtCommand("GET_VERSION", -2147483638),
          new ProtCommand("RD_FLASH_AREA", -2147481572),
          new ProtCommand("GET_SERIAL", -2147483637),
          new ProtCommand("RD_HW_CONFIG", -2147481593),
          new ProtCommand("SET_DEBUG", -2147483636),
          new ProtCommand("SD_RD_INFO", -2147481584),
          new ProtCommand("SD_MK_DIR", -2147481582),
          new ProtCommand("SD_RD_FILE", -2147481581),
          new ProtCommand("SD_WR_FILE", -2147481580),
          new ProtCommand("SD_LOAD_FILE", -2147481585),
          new ProtCommand("SD_DELETE", -2147481579),
          new ProtCommand("SD_FORMAT", -2147481578),
          new ProtCommand("SD_OPEN_FILE", -2147481577),
          new ProtCommand("SD_CLOSE_FILE", -2147481576),
          new ProtCommand("SD_SET_APPLY", -2147481575),
          new ProtCommand("SD_OPEN_DIR", -2147481574),
          new ProtCommand("SD_RD_DIR_SEQ", -2147481573),
          new ProtCommand("GET_SCREEN_SQ", -2147481082),
          new ProtCommand("VIRT_KB_CMD", -2147481086),
  };

  /**
   * Layout of the public flash area read by ReadFlashArea(1, ...); Boot takes the product serial
   * number and name from it.
   */
  public static class tPUBLIC_API extends JavaStruct {
    public JS_Int PublicSignat, StructLen, BootSignat;
    public JS_Bytes ProdSerNumber, TrgFileName, ProdName;
    public JS_Short VID, PID;
    public JS_Bytes MnfctName;
    public JS_Int Target_ID, TargetStartTimeOut;

    public tPUBLIC_API() {
      super("PublicSignat,StructLen,BootSignat,ProdSerNumber,TrgFileName,ProdName,CalibBP0,CalibBP290"
              + ",VID,PID,MnfctName,Target_ID,TargetStartTimeOut");
      PublicSignat = new JS_Int();
      StructLen = new JS_Int();
      BootSignat = new JS_Int();
      ProdSerNumber = new JS_Bytes(32);
      TrgFileName = new JS_Bytes(32);
      ProdName = new JS_Bytes(64);
      // These two fields appear in the name list but are not kept as members; they are still
      // created in order so that the later fields keep their place in the layout.
      new JS_Int(); // CalibBP0
      new JS_Int(); // CalibBP290
      VID = new JS_Short();
      PID = new JS_Short();
      MnfctName = new JS_Bytes(32);
      Target_ID = new JS_Int();
      TargetStartTimeOut = new JS_Int();
    }
  }

  /**
   * Layout of the RD_HW_CONFIG reply; the leading length word is created but not kept.
   */
  public static class tHwConfig extends JavaStruct {
    public JS_Byte Photo_Ch;
    public JS_Byte ADC_Ch;
    public JS_Byte AirPump;
    public JS_Byte AirValveFast;
    public JS_Byte AirValveSlow;
    public JS_Byte SDCard;
    public JS_Byte NumLCD;
    public JS_Int FrameTick;

    public tHwConfig() {
      super("Len,Photo_Ch,ADC_Ch,AirPump,AirValveFast,AirValveSlow,SDCard,NumLCD,FrameTick");
      new JS_Int(); // Len
      Photo_Ch = new JS_Byte();
      ADC_Ch = new JS_Byte();
      AirPump = new JS_Byte();
      AirValveFast = new JS_Byte();
      AirValveSlow = new JS_Byte();
      SDCard = new JS_Byte();
      NumLCD = new JS_Byte();
      FrameTick = new JS_Int();
    }
  }

  /**
   * Header in front of each firmware block in the file; Size and Addr are stored XORed and
   * LoadTarget undoes this after Init.
   */
  public static class ASBlockHeader extends JavaStruct {
    public JS_Int HeaderSize, Size, Addr;

    public ASBlockHeader() {
      super("HeaderSize,Size,Addr");
      HeaderSize = new JS_Int();
      Size = new JS_Int();
      Addr = new JS_Int();
    }
  }

  /**
   * Header at the start of the asset firmware file; CheckSignature and LoadTarget read Marker,
   * DateTime, the version bytes and, for multi-target files, FileCount and FirmwareHeaderSize.
   */
  public static class ASFileHeader extends JavaStruct {
    public JS_Bytes Marker = new JS_Bytes(8);
    public JS_Int HeaderSize = new JS_Int();
    public JS_Int DateTime = new JS_Int();
    public JS_Byte VersionLow;
    public JS_Byte VersionHigh;
    public JS_Int FileCount;
    public JS_Int FirmwareHeaderSize;
    public ASFileHeader() {
      super("Marker,HeaderSize,DateTime,BufferSize,SerialNumber,VersionLow,VersionHigh,FileCount,FirmwareHeaderSize");
      // BufferSize and SerialNumber are created only to hold their place in the layout.
      new JS_Int(); // BufferSize
      new JS_Bytes(16); // SerialNumber
      VersionLow = new JS_Byte();
      VersionHigh = new JS_Byte();
      FileCount = new JS_Int();
      FirmwareHeaderSize = new JS_Int();
    }
  }

  /**
   * Per-target header in a multi-target file: a 256-byte description, a time word and the size of
   * that target's data.
   */
  public static class ACFirmwareFileHeader extends JavaStruct {
    public JS_Bytes Description = new JS_Bytes(256);
    public JS_Int DataSize;
    public ACFirmwareFileHeader() {
      super("Description,DateTime,DataSize");
      new JS_Int(); // DateTime
      DataSize = new JS_Int();
    }
  }

  public ProtAngioscan() {
    // Reply code that marks a command the device does not know; Boot and WriteVirtSFR test
    // LastReply against it.
    InvalidCommandId = -536870906;

    // The table is added only when the lookup does not already find its first command, so creating
    // another instance does not add it twice.
    if (Protocol.FindCommandInTable(ASCommands[0].Data) == null) {
      Commands.addAll(Arrays.asList(ASCommands));
    }

    // Sets a separate trace level for the frequent GET_SCREEN_SQ command.
    SetTraceLevel((byte) 3, -2147481082); // GET_SCREEN_SQ
  }

  /**
   * Runs the whole connect sequence and returns true only if no step throws, Device is set and the
   * protocol reports no error; the 1009 event carries the result as 1 or 0.
   */
  @Override
  public boolean Boot() {
    MainUti.LogD("*** Starting Boot ***\n");
    SignatureMatch = true;
    boolean success = true;
    try {
      // The loader and the target both have to answer these two before anything else is sent.
      if (!SetExchange() || !GetStatus()) {
        MainUti.__throw("Failed to set exchange / get status");
      }
      GetVersion();
      // The first area read may be refused: failure is tolerated only when the device answers with
      // InvalidCommandId.
      IgnoreReply = true;
      if (PublicFlashArea == null) {
        PublicFlashArea = new tPUBLIC_API();
      }
      if (!ReadFlashArea(1, PublicFlashArea) && LastReply != InvalidCommandId) {
        MainUti.__throw();
      }
      // CheckSignature swallows its own exceptions, so WasError is the only sign that a protocol
      // step inside it failed.
      boolean _bMatchSignature = CheckSignature();
      if (WasError) {
        MainUti.__throw("CheckSignature failed");
      }
      SignatureMatch = _bMatchSignature;
      // A mismatch leads to LoadTarget unless IgnoreSignature is set; LoadTarget may itself leave
      // the device in its loader.
      if (!SignatureMatch) {
        if (IgnoreSignature) {
          MainUti.LogD("Skipping loading target due to IgnoreSignature");
        } else {
          LoadTarget();
        }
      }
      // BOOT_BIT is set: the loader is running, start the target
      if ((LastStatus & 1) != 0) {
        // START_TARGET makes the device re-enumerate, so the index restarts and ReInit reconnects
        // before the exchange is set up again.
        CommandIndex = -1;
        OutCommand(-2147483388); // START_TARGET
        OutBuffer.Out(-15532287);
        InReply(null);
        if (WasError) {
          MainUti.__throw();
        }
        // The reply to START_TARGET carries a flash result code, which is only logged here.
        int flash_status = In32();
        MainUti.LogD("%s\n", GetFlashStatus(flash_status));
        if (!ReInit()) {
          MainUti.__throw("Device re-init failed");
        }
        EvHandler.Send_OnCustomEvent(1007, 1, 0, false, false);
        // After reconnecting, BOOT_BIT must be clear, otherwise the target did not start.
        if (!SetExchange() || !GetStatus() || !GetVersion()) {
          MainUti.__throw("Failed to set exchange / get status/ get version");
        }
        if ((LastStatus & 1) != 0) {
          MainUti.__throw("BOOT_BIT is on after START_TARGET");
        }
      }
      IgnoreReply = true;
      if (PublicFlashArea == null) {
        PublicFlashArea = new tPUBLIC_API();
      }
      // Unlike the first read, this read must succeed, since the running target has to supply the
      // public area.
      if (!ReadFlashArea(1, PublicFlashArea)) {
        MainUti.__throw("ReadFlashArea failed");
      }
      // Serial number and name come from the public area, and ReadSerialNumber then fills the
      // hardware serial.
      Device.SerialNumber = PublicFlashArea.ProdSerNumber.get();
      Device.DeviceName = PublicFlashArea.ProdName.get();
      if (!ReadSerialNumber()) {
        MainUti.__throw("ReadSerialNumber failed");
      }
      // With an empty product serial, the printed hardware serial is used instead.
      if (Device.SerialNumber.isEmpty()) {
        Device.SerialNumber = Device.HWS.Print();
      }
      if (TraceLevel >= 1) {
        DevTrace(Color.rgb(0, 255, 0), "Boot version:      %s\nTarget version:    %s\nDevice Name:       %s\nSerial Number:     %s\nHW Serial Number:  %s\n"
                , BootVersionString
                , TargetVersionString
                , Device.DeviceName
                , Device.SerialNumber
                , Device.HWS.Print()
        );
      }
      // The hardware configuration is only logged; a failure sets the error flag that the
      // Device.Prot check below sees.
      GetHWConfig(HWConfStruct);
    } catch (Exception ex) {
      success = false;
      MainUti.LogD("Boot failed: %s\n", ex.getMessage());
    }
    // Device can be null after a failed reconnect, which also counts as a failed boot.
    if (Device == null) {
      success = false;
    } else if (Device.Prot.WasAnyError()) {
      success = false;
    }
    MainUti.LogD("*** Boot complete: %b ***\n", success);
    if (success) {
      BootComplete = true;
    }

    EvHandler.Send_OnCustomEvent(1009, success ? 1 : 0, 0, false, true);
    return success;
  }

  /**
   * Sends RD_HW_CONFIG and copies the reply straight into sdata's bytes; on error sdata is left
   * unchanged.
   */
  public void GetHWConfig(tHwConfig sdata) {
    OutCommand(-2147481593); // RD_HW_CONFIG
    InReply(null);
    if (!WasError) {
      InBytes(sdata.GetData(), 0, sdata.GetSize());
      MainUti.LogD("------ HW Conf ------\n"
                      + "Photo sensors: %d\n"
                      + "A\\D sensors:   %d\n"
                      + "Pumps:         %d\n"
                      + "Fast valves:   %d\n"
                      + "Slow valves:   %d\n"
                      + "SD cards:      %d\n"
                      + "LCD:           %d\n"
                      + "FrameTick:     %d us\n"
                      + "---------------------\n"
              , sdata.Photo_Ch.get()
              , sdata.ADC_Ch.get()
              , sdata.AirPump.get()
              , sdata.AirValveFast.get()
              , sdata.AirValveSlow.get()
              , sdata.SDCard.get()
              , sdata.NumLCD.get()
              , sdata.FrameTick.get()
      );
    }
    return;
  }

  @Override
  public boolean SetExchange() {
    boolean result = false;
    int old_timeout = Timeout;
    // A 2000 timeout is used for each attempt, and the caller's timeout is restored on every exit
    // from the loop.
    SetTimeout(2000);
    // Up to 10 attempts; the loop also stops at once when Device is null.
    for (int i = 0; i < 10; i++) {
      if (Device == null) {
        break;
      }
      // These defaults hold when the reply has no trailing status word.
      ReadyForExchange = true;
      LockedByInterface = 0;
      ReplyDelay = 10;
      IgnoreReply = true;
      OutCommand(-2147483641);
      OutBuffer.Out(-15532287);
      InReply(null);
      if (!WasAnyError()) {

        // The reply starts with the target id and the two 16-bit buffer sizes, read unsigned,
        // which limit later transfers.
        TargetId = In32();
        InBufferSize = In16() & 0xFFFF;
        OutBufferSize = In16() & 0xFFFF;

        // The status word is optional; for example 0x0301 gives ReadyForExchange true and
        // LockedByInterface 3.
        if (InBuffer.RemainingInBytes() > 0) {
          int status = In32();
          ReadyForExchange = (status & 0xFF) != 0;
          LockedByInterface = (status >>> 8) & 0xFF;
        }

        // Check for valid TargetId
        int[] ValidTargets = (int[]) MainUti.getBuildConfigValue("ValidTargetIds");
        // Without a ValidTargetIds build value, result stays false and every attempt is used up.
        if (ValidTargets != null) {
          boolean IsValidTargetId = false;
          for (int t : ValidTargets) {
            if (TargetId == t) {
              IsValidTargetId = true;
              break;
            }
          }
          // An id outside the list counts as a failed attempt, so the loop tries again.
          result = IsValidTargetId;
        }
        if (result) {
          break;
        }
      }
    }
    SetTimeout(old_timeout);
    return result;
  }

  /**
   * Reads the device signature, finds the named firmware file under HardSoft/ in the assets, and
   * returns whether the file's DateTime equals the signature; it also fills ASFHeader, the Apk
   * versions and MultiTargets for LoadTarget.
   */
  public boolean CheckSignature() {
    // Exceptions end the check early and are swallowed, and result then keeps the value it had
    // when the exception was thrown.
    boolean result = true;
    try {

      // Cleared first so that a single-target file leaves an empty list.
      MultiTargets.clear();
      if (!Signature.Read(this)) {
        MainUti.__throw();
      }

      String filename = MainUti.fsstr("HardSoft/%s", Signature.FileName);
      if (!MainUti.AssetFileExists(filename)) {
        MainUti.__throw("Asset file %s does not exist\n", filename);
      }

      MainUti.LogD("Checking target file \"%s\"\n", Signature.FileName);

      // Only the header's size is loaded at first; a multi-target file is loaded again below with
      // room for its per-target headers.
      byte[] rawfile = MainUti.getAssetFileAsBytes(filename, ASFHeader.GetSize());
      if (rawfile == null) {
        MainUti.__throw("Failed to load \"%s\" file", filename);
      }
      ASFHeader.Init(rawfile, 0);

      // Two header markers are accepted, and only the first one selects the multi-target layout.
      boolean MultiTargetFw = ASFHeader.Marker.get().equals("ZenmeVan");
      if (!MultiTargetFw && !ASFHeader.Marker.get().equals("Phyton")) {
        MainUti.__throw("Invalid file \"%s\": No header marker\n", Signature.FileName);
      }
      ApkTargetVersionLow = ASFHeader.VersionLow.get();
      ApkTargetVersionHigh = ASFHeader.VersionHigh.get();
      MainUti.LogD("Target version: %d.%d\n", ApkTargetVersionHigh, ApkTargetVersionLow);

      if (MultiTargetFw) {
        // The per-target headers follow the main header directly; for example 3 targets of 264
        // bytes after a 64-byte header need 856 bytes.
        int sz = ASFHeader.FileCount.get() * ASFHeader.FirmwareHeaderSize.get() + ASFHeader.HeaderSize.get();
        rawfile = MainUti.getAssetFileAsBytes(filename, sz);
        if (rawfile == null) {
          MainUti.__throw("Failed to load \"%s\" file", filename);
        }
        int start_pos = ASFHeader.HeaderSize.get();
        for (int i = 0; i < ASFHeader.FileCount.get(); i++) {
          ASFirmwareHeader.Init(rawfile, start_pos + i * ASFHeader.FirmwareHeaderSize.get());
          byte[] temp = ASFirmwareHeader.Description.getBytes();
          int len;
          // The description is NUL-terminated within its 256 bytes and decoded as cp1251; an
          // undecodable one becomes an empty string.
          for (len = 0; len < temp.length; len++) {
            if (temp[len] == 0) {
              break;
            }
          }
          temp = Arrays.copyOf(temp, len);
          String desc = "";
          try {
            desc = new String(temp, "cp1251");
          } catch (Exception e) {
            desc = "";
          }
          MultiTargets.add(desc);
        }
      } // if (MultiTargetFw)

      // The file's DateTime serves as the firmware signature that WR_SIGNAT stores on the device
      // after a successful flash.
      int Timestamp = ASFHeader.DateTime.get();
      result = (Timestamp == Signature.Signature);

      if (result) {
        if (ForceTargetUpdate.get() && !IgnoreSignature) {
          MainUti.LogD("\"%s\" signature match, but updating target due to 'ForceTargetUpdate' option\n", Signature.FileName);
          result = false;
        } else {
          MainUti.LogD("\"%s\" signature match\n", Signature.FileName);
        }
      } else {
        // For the log, the timestamp is split into its high and low 16-bit halves for PTime.
        PTime FwTime = new PTime((short) (Timestamp >>> 16), MainUti.LOWORD(Timestamp), true);
        MainUti.LogD("\"%s\" signature mismatch, file: %08X (%s)\n", Signature.FileName, Timestamp, FwTime.LocalTimeString);
      }
    } catch (Exception ignored) {
    }
    return result;
  }

  /**
   * Flashes the asset file named by Signature, which CheckSignature must have read first; it
   * resets into the loader if BOOT_BIT is clear and throws on any failed step.
   */
  public final void LoadTarget() throws Exception {
    Device.Detached = false;
    String filename = MainUti.fsstr("HardSoft/%s", Signature.FileName);
    byte[] rawfile = MainUti.getAssetFileAsBytes(filename, -1);
    boolean showConfirm = true;
    // A missing file triggers the debug assertion and then throws.
    MainUti._assert_if_true(rawfile == null);
    if (rawfile == null) {
      MainUti.__throw("File \"%s\" not found", filename);
    }
    if (!Protocol.AllowMultiTargetCancel) {
      FWReturnCode = -1;
      // The dialog is skipped when AllowMultiTargetCancel is set; otherwise this thread polls
      // every 100 ms until the callback stores the answer.
      MainUti.MessageBoxEx(
              MainUti.TopActivity
              , 1168
              , MainUti.Rstring(R.string.MSG_CONFIRM)
              , MainUti.fsstr(R.string.MSG_LOAD_FW
                      , DeviceTargetVersionHigh, DeviceTargetVersionLow
                      , ApkTargetVersionHigh, ApkTargetVersionLow
              )
              , new MessageBoxer() {
        @Override
        public void OnResult(int result) {
          FWReturnCode = result;
        }
      });
      // wait for the user's answer
      while (FWReturnCode == -1) {
        SystemClock.sleep(100);
      }
      // Only an answer of 6 lets the flashing go ahead; any other answer returns without touching
      // the device.
      showConfirm = (FWReturnCode == 6);
    }
    if (showConfirm) {
      ASFHeader.Init(rawfile, 0);
      // For a single-target file, all data after the header is flashed.
      int datasize = rawfile.length - ASFHeader.HeaderSize.get();
      int offset = ASFHeader.HeaderSize.get();
      ASBlockHeader blockheader = new ASBlockHeader();
      if (ASFHeader.Marker.get().equals("ZenmeVan")) {
        // The target is chosen only when there is more than one; an invalid choice returns without
        // flashing, and the cancel permission is used only once.
        if (MultiTargets.size() > 1) {
          int idx = Device.ChooseMultiTarget(AllowMultiTargetCancel);
          AllowMultiTargetCancel = false;
          if (!MultiTargets.IsValidIndex(idx)) {
            return;
          }
          MultiTargetIndex = idx;
          MainUti.LogD("Chosen target #%d: \"%s\"\n", idx, MainUti.Rstring(MultiTargets.get(idx)));
        }
        int TargetCount = ASFHeader.FileCount.get();
        int FirmwareHeaderSize = ASFHeader.HeaderSize.get();
        int FirmwarePartSize = ASFHeader.FirmwareHeaderSize.get();
        // An out-of-range index falls back to target 0 after reporting the error.
        if (MultiTargetIndex >= TargetCount) {
          Device.DevError("Chosen multi-target index %d is invalid, only %d targets available. Please contact developers", MultiTargetIndex, TargetCount);
          MultiTargetIndex = 0;
        }
        // Target data begins after all per-target headers, and the sizes of the earlier targets
        // are added on top; for example index 2 gives HeaderSize + 3*FirmwareHeaderSize +
        // DataSize0 + DataSize1.
        offset += TargetCount * FirmwarePartSize;
        for (int i = 0; i < MultiTargetIndex; i++) {
          ASFirmwareHeader.Init(rawfile, FirmwareHeaderSize + i * FirmwarePartSize);
          offset += ASFirmwareHeader.DataSize.get();
        }
        // For a multi-target file, only the chosen target's DataSize bytes are flashed.
        ASFirmwareHeader.Init(rawfile, FirmwareHeaderSize + MultiTargetIndex * FirmwarePartSize);
        datasize = ASFirmwareHeader.DataSize.get();
      }
      // BOOT_BIT is off: reset the target into the loader
      if ((LastStatus & 1) == 0) {
        CommandIndex = -1;
        Device.Detached = false;
        OutCommand(-2147483639); // RESET_TARGET
        OutBuffer.Out(-15532287);
        InReply(null);
        if (WasAnyError()) {
          MainUti.__throw();
        }
        // RESET_TARGET drops the USB connection, so the device is reconnected and must then report
        // BOOT_BIT.
        if (!ReInit() || !SetExchange() || !GetStatus()) {
          MainUti.__throw();
        }
        if ((LastStatus & 1) == 0) {
          MainUti.__throw("Error: BOOT_BIT is off after RESET_TARGET\n");
        }
      }
      EvHandler.Send_OnCustomEvent(1007, 0, 0, false, false);
      // The large reply delay gives the loader time to finish FLASH_INIT.
      ReplyDelay = 0x7FFFFFFE;
      OutCommand(-2147483387); // FLASH_INIT
      OutBuffer.Out(-15532287);
      InReply(null);
      MainUti.LogD("Reading device to inform loader\n");
      // The connection is expected to fail around here, so the error flag is cleared before ReInit
      // reconnects.
      EX.Read(64);
      WasError = false;
      if (!ReInit()) {
        MainUti.__throw();
      }
      // TotalSize and the remaining count feed the 1008 progress event.
      int TotalSize = datasize;
      // The loop ends only when the block sizes add up exactly to the data size.
      while (datasize != 0) {
        blockheader.Init(rawfile, offset);
        // Size and Addr are stored XORed with fixed constants, and the XOR restores the plain
        // values.
        blockheader.Size.set(blockheader.Size.get() ^ 0xce27a932);
        blockheader.Addr.set(blockheader.Addr.get() ^ 0xb2d5a864);
        int PaddedSize = blockheader.Size.get();
        // Block data is padded to a multiple of 8; for example a size of 13 gives (13 & ~7) + 8 =
        // 16.
        if ((PaddedSize % 8) != 0) {
          PaddedSize = (PaddedSize & 0xFFFFFFF8) + 8;
        }
        OutCommand(-2147483386);
        OutBuffer.Out(blockheader.Addr.get());
        OutBuffer.Out(blockheader.Size.get());
        // The padded data and the 0x200 bytes after it are sent in one frame.
        OutBuffer.Out(rawfile, offset + blockheader.GetSize(), PaddedSize + 0x200); // send key also
        InReply(null);
        if (WasError) {
          MainUti.__throw();
        }
        int flash_status = In32();
        MainUti.LogD("%s\n", GetFlashStatus(flash_status));
        // Any non-zero flash result aborts the load before the signature is written, so the next
        // boot retries.
        if (flash_status != 0) {
          MainUti.__throw("Error programming flash\n");
        }
        // Each block takes header + 0x200 + padded data in the file; for example 12 + 512 + 16 =
        // 540 bytes.
        int BlockSize = blockheader.HeaderSize.get() + 0x200 + PaddedSize;
        int NewDataSize = datasize - BlockSize;
        // A block size that would raise the remaining count, such as a negative size from a
        // corrupt header, is rejected.
        if (NewDataSize > datasize) {
          MainUti.__throw("Invalid \"%s\" file format\n", filename);
        }
        EvHandler.Send_OnCustomEvent(1008, TotalSize, TotalSize - NewDataSize, false, false);
        offset += BlockSize;
        datasize = NewDataSize;
      }
      // write signature if successful
      OutCommand(-2147483390); // WR_SIGNAT
      // Storing the file's DateTime makes the next CheckSignature match.
      OutBuffer.Out(ASFHeader.DateTime.get());
      InReply(null);
      if (WasAnyError()) {
        MainUti.__throw();
      }
      int flash_status = In32();
      MainUti.LogD("%s\n", GetFlashStatus(flash_status));
    }
  }

  /**
   * Reads the loader and target versions; each version word holds the major number in its high 16
   * bits and the minor in its low 16, so 0x00010005 prints as "1.05".
   */
  public boolean GetVersion() {
    OutCommand(-2147483638); // GET_VERSION
    InReply(null);
    BootVersionNumber = In32();
    String BootVersionText = InString8();
    DeviceTargetVersionHigh = In32();
    DeviceTargetVersionLow = DeviceTargetVersionHigh & 0xFFFF;
    DeviceTargetVersionHigh >>>= 16;
    String TargetVersionText = InString8();

    BootVersionString = MainUti.fsstr("%d.%02d, %s"
            , BootVersionNumber >>> 16
            , BootVersionNumber & 0xFFFF
            , BootVersionText
    );
    TargetVersionString = MainUti.fsstr("%d.%02d, %s"
            , DeviceTargetVersionHigh
            , DeviceTargetVersionLow
            , TargetVersionText
    );
    return !WasError;
  }

  /**
   * Waits up to 10 s for the device to detach, closes the handle, waits 4 s, then tries to connect
   * up to 20 times 500 ms apart; it goes on even if no detach was seen.
   */
  public boolean ReInit() {
    MainUti.LogD("Waiting for USB device to detach...\n");
    TimedTrigger t = new TimedTrigger(10000L);
    while (!Device.Detached && !t.Test()) {
      SystemClock.sleep(100);
    }
    MainUti.LogD("USB device detached: %b in %d ms\n", Device.Detached, SystemClock.elapsedRealtime() - t.StartTriggerTickCount);
    CommandIndex = -1;
    MainUti.LogD("Re-initializing device\nClosing device handle\n");
    // A failed Close ends the reconnect at once.
    if (!EX.Close()) {
      MainUti.LogD("Re-initialization: Close() failed\n");
      return false;
    }
    MainUti.LogD("Waiting 4000 ms\n");
    SystemClock.sleep(4000);
    MainUti.LogD("Trying to connect...\n");
    int i;
    for (i = 0; i < 20; i++) {
      EX.Connect(EX.ConnectedDeviceInfo, true);
      if (!Device.ConnectionPending) {
        break;
      }
      SystemClock.sleep(500);
    }
    // Still pending after 20 attempts means the device did not come back.
    if (Device.ConnectionPending) {
      MainUti.LogD("Re-initialization failed: Cannot connect to device\n");
      return false;
    }
    MainUti.LogD("Connected at attempt %d\n", i);
    // Extra settling time before the caller sends its first command.
    SystemClock.sleep(2000);
    return true;
  }

  /**
   * Reads flash area _AreaId into sdata and descrambles it; it returns true only for an OK flash
   * result with a length from 0 to InBufferSize.
   */
  public boolean ReadFlashArea(int _AreaId, JavaStruct sdata) {
    boolean result = false;
    OutCommand(-2147481572); // RD_FLASH_AREA
    OutBuffer.Out(_AreaId);
    InReply(null);
    if (!WasError) {
      // A reply that does not echo RD_FLASH_AREA returns false without reading any data.
      if (LastReply == LastCommand.Data) {
        int flash_status = In32();
        MainUti.LogD("%s\n", GetFlashStatus(flash_status));
        // A bad flash result is turned into InvalidCommandId, which Boot's first read tolerates.
        if (flash_status != 0) {
          LastReply = InvalidCommandId;
        } else {
          if (R16 == null) {
            R16 = new Random16();
          }
          // The seed comes from the reply; the length word is decoded first, and the data then
          // continues the same stream, so the two steps must stay in this order.
          R16.Seed = In32();
          int Len = In32();
          PByteArray a = new PByteArray(4, 4, 0);
          a.Out(Len);
          DecodeRandom((byte[]) a.Items, 4);
          Len = a.In32();
          if (Len < 0 || Len > InBufferSize) {
            Device.DevError("Flash area size is invalid: %d", Len);
          } else {
            // size can be higher than the struct expects: extend the struct to hold the extra data
            if (Len > sdata.GetSize()) {
              // Creating a JS_Bytes on sdata appends the missing bytes so the whole area fits, and
              // the minimum name length is raised to 7.
              sdata.new JS_Bytes(Len - sdata.GetSize());
              if (sdata.MaxNameLen < 7) {
                sdata.MaxNameLen = 7;
              }
            }
            InBytes(sdata.GetData(), 0, Len);
            DecodeRandom(sdata.GetData(), Len);
            result = true;
          }
        }
      }
    }
    return result;
  }

  /**
   * Descrambles len bytes in place by XORing each with bits 16..23 of the seed after one step of
   * the update below; R16 must be seeded beforehand.
   */
  public final void DecodeRandom(byte[] data, int len) {
    for (int i = 0; i < len; i++) {
      R16.Seed = R16.Seed * 22695477 + 1;
      data[i] ^= (byte) (R16.Seed >> 16);
    }
    return;
  }

  /**
   * Returns the table name for the code, for example 9 gives FLASH_INVALID_CRC, and otherwise
   * "Unknown flash status" with the number.
   */
  public String GetFlashStatus(int _FECode) {
    String ret = null;
    for (DIstr elem : FlashStatusTab) {
      if (_FECode == elem.Data) {
        ret = elem.string;
        break;
      }
    }
    if (ret == null) {
      ret = MainUti.fsstr("Unknown flash status %d", _FECode);
    }
    return ret;
  }

  /**
   * Puts the length of the frame after its length word at offset 0. With IncrementCommandIndex the
   * next command index, counting 0..31 from the -1 that a new connection sets, goes into bits
   * 24..28 of the command word at offset 4, where the reply has to echo it.
   */
  @Override
  public void FinalizeOutput() {
    OutBuffer.Out(0, OutBuffer.GetCount() - 4);
    if (IncrementCommandIndex) {
      CommandIndex = (CommandIndex + 1) & 0x1f;
      // For example, command word 0x80000005 with index 3 becomes 0x83000005; the mask clears any
      // earlier index first.
      OutBuffer.Out(4, (MainUti.ExtractUint32((byte[]) OutBuffer.Items, 4) & 0xe0ffffff) | (CommandIndex << 24));
    }
  }

  /**
   * Sends the status command and keeps the word in LastStatus; on error LastStatus keeps its old
   * value.
   */
  @Override
  public boolean GetStatus() {
    OutCommand(-2147483643);
    InReply(null);
    if (!WasError) {
      LastStatus = In32();
    }
    return !WasError;
  }

  @Override
  public boolean WriteVirtSFR(int Id, int Value) {
    OutCommand(-2147481563);
    OutBuffer.Out(Id);
    OutBuffer.Out(Value);
    InReply(null);
    if (LastReply == InvalidCommandId) {
      DevTrace(Color.rgb(0xFF, 0, 0x80), "Device reports unknown VSFR id %s\n", MainUti.ASmartHex(Id));
      return false;
    }
    return (In32() != 0);
  }

  /**
   * Sends the count, then every id, then one value per id, so data needs at least Ids.length
   * entries; returns the device's answer word, or 0 on error.
   */
  public int WriteVirtSFRBatch(final int[] data, final int... Ids) {
    int ret = 0;
    OutCommand(-2147481557);
    OutBuffer.Out(Ids.length);
    for (int i : Ids) {
      OutBuffer.Out(i);
    }
    for (int i = 0; i < Ids.length; i++) {
      OutBuffer.Out(data[i]);
    }
    InReply(null);
    if (!WasAnyError()) {
      ret = In32();
    }
    return ret;
  }

  /**
   * Returns null on a protocol error, a zero answer word, a length above InBufferSize or an
   * unsupported Encoding.
   */
  public String ReadVirtString(int _Id, String Encoding) {
    byte[] bytes = null;
    OutCommand(-2147481562);
    OutBuffer.Out(_Id);
    InReply(null);
    if (!WasAnyError() && In32() != 0) {
      int Len = In32();
      if (!WasError) {
        if (Len <= InBufferSize) {
          bytes = InBytes(Len);
        } else {
          Device.DevError("Virtual string size (%d) > input buffer size (%d)", Len, InBufferSize);
        }
      }
    }
    if (bytes == null) {
      return null;
    }
    String value = "";
    try {
      value = new String(bytes, Encoding);
    } catch (Exception ex) {
      return null;
    }
    int len = value.length();
    // A single trailing NUL is dropped; for example "AB\0" becomes "AB".
    if (len != 0 && value.charAt(len - 1) == 0) {
      value = value.substring(0, len - 1);
    }
    return value;
  }

  /**
   * Accepts only a 12-byte answer; the three words are copied into Device.HWS's body and also into
   * its AllocatedSize, UserSize and Delta fields.
   */
  public boolean ReadSerialNumber() {
    OutCommand(-2147483637); // GET_SERIAL
    InReply(null);
    int len = In32();
    if (!WasError && len == 12) {
      IntList ser = Device.HWS;
      byte[] b = InBytes(len);
      for (int i = 0; i < 3; i++) ((int[]) ser.Body)[i] = MainUti.ExtractUint32(b, i * 4);
      ser.AllocatedSize = MainUti.ExtractUint32(b, 0);
      ser.UserSize = MainUti.ExtractUint32(b, 4);
      ser.Delta = MainUti.ExtractUint32(b, 8);
      return true;
    }
    return false;
  }

  /**
   * Layout with a fixed 15-byte name field.
   */
  public static class SD_FILE_INFO2 extends JavaStruct {
    public JS_Int fsize = new JS_Int();
    public JS_Short fdate = new JS_Short();
    public JS_Short ftime = new JS_Short();
    public JS_Byte fattrib = new JS_Byte();
    public JS_Bytes fname = new JS_Bytes(15);

    public SD_FILE_INFO2() {
      super("fsize,fdate,ftime,fattrib,fname");
    }
  }

  public static class SD_FILE_INFO extends JavaStruct {
    /**
     * FileName is a plain Java field outside the byte layout, which has the name length in lfsize.
     */
    public String FileName;
    public JS_Short fdate;
    public JS_Short ftime;
    public JS_Byte fattrib;
    public JS_Byte lfsize;

    public SD_FILE_INFO() {
      super("fsize,fdate,ftime,fattrib,lfsize");
      new JS_Int(); // fsize
      fdate = new JS_Short();
      ftime = new JS_Short();
      fattrib = new JS_Byte();
      lfsize = new JS_Byte();
    }
  }

  /**
   * Layout with a 16-bit year, five 1-byte date and time fields and an enable byte.
   */
  public static class PCDate_t extends JavaStruct {
    public JS_Short year;
    public JS_Byte month;
    public JS_Byte day;
    public JS_Byte hour;
    public JS_Byte min;
    public JS_Byte sec;
    public JS_Byte enable;

    public PCDate_t() {
      super("year,month,day,hour,min,sec,enable");
      year = new JS_Short();
      month = new JS_Byte();
      day = new JS_Byte();
      hour = new JS_Byte();
      min = new JS_Byte();
      sec = new JS_Byte();
      enable = new JS_Byte();
    }
  }
}
