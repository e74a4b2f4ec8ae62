/*
 * Builds device commands in OutBuffer, sends them through the exchanger EX and checks the replies.
 * A command starts with OutCommand and is extended with Out calls. InReply then calls
 * FinalizeOutput, looks up or registers the command's ProtCommand, and runs DoExchange, which
 * writes, reads an 8-byte header and then the rest of the reply into InBuffer. DoExchange leaves
 * InPosition at 8, so In32, In16, InBytes and InString8 parse the payload. WasError starts true
 * and blocks sending until it is set false elsewhere. The static counters, the Commands table and
 * the VirtObjItems registry are shared by every instance.
 */
package ru.zenmevan.vk.devices;

import android.graphics.Color;
import android.os.SystemClock;

import com.zenmevan.angiocode.MainActivity;
import com.zenmevan.angiocode.R;

import java.util.Objects;

import ru.zenmevan.vk.devices.demo.ExchangerDemo;
import ru.zenmevan.vk.devices.protangioscan.ProtAngioscan;
import ru.zenmevan.vk.mainuti.IstrContainer;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PEvent;
import ru.zenmevan.vk.mainuti.PIntValueOption;
import ru.zenmevan.vk.mainuti.PSContainer;
import ru.zenmevan.vk.mainuti.SizeLimString;
import ru.zenmevan.vk.mainuti.TimedTrigger;
import ru.zenmevan.vk.vectors.PByteArray;

public abstract class Protocol
{
    /**
     * Instance Timeout fields are seeded from these options, which have a default of 8000 ms and
     * bounds of 10 and 3600000.
     */
    public static PIntValueOption DefaultReadTimeout = new PIntValueOption("DefaultReadTimeout", R.id.IDC_READ_TIMEOUT, 8000,
                                                            0,
                                                            R.string.MSG_READ_TIMEOUT, 10, 3600000);
    public static PIntValueOption DefaultWriteTimeout = new PIntValueOption("DefaultWriteTimeout", R.id.IDC_WRITE_TIMEOUT, 8000,
                                                            0,
                                                            R.string.MSG_WRITE_TIMEOUT, 10, 3600000);

    public static class __Locker {}
    /**
     * DoExchange adds to these totals. The read time runs from the end of the write to the end of
     * the read, so it includes any ReplyDelay sleep.
     */
    public static long TotalReadTickCount;
    public static long TotalWriteTickCount;
    public static long TotalBytesRead;
    public static long TotalBytesWritten;
    public static long TickCountBeforeSend;
    public static long TickCountAfterSend;
    public static long TickCountAfterRead;
    public static boolean AllowMultiTargetCancel;
    /**
     * InReply appends a command it has not seen before, named by its code in hex, so command 0x123
     * gets the name "00000123".
     */
    public static PSContainer<ProtCommand> Commands = new PSContainer<>();
    public static PSContainer<VirtObjItem> VirtObjItems = new PSContainer<>();
    public static class VirtObjItem
    {
        public int Id;
        public String Name;
        public byte[] StringBytes;
        public int IntValue;
        public int SetInt(int value)
        {
            this.IntValue = value;
            return 1;
        }
        /**
         * Registers the new item in the shared list under its lock. Only the first entry with the
         * same Id is removed, so Ids stay unique as long as every insert goes through this
         * constructor.
         */
        public VirtObjItem(int type, int Id, String Name)
        {
            this.Id = Id;
            this.Name = Name;
            synchronized(VirtObjItems)
            {
                /* an item with the same Id is replaced */
                for(int i = 0; VirtObjItems.IsValidIndex(i); i++)
                    if(VirtObjItems.get(i).Id == Id)
                    {
                        VirtObjItems.remove(i);
                        break;
                    }
                VirtObjItems.add(this);
            }
        }
    }
    public static class VirtSFR extends VirtObjItem
    {
        public VirtSFR(int Id, String Name)
        {
            super(0, Id, Name);
        }
    }
    public static class VirtString extends VirtObjItem
    {
        public VirtString(int Id, String Name)
        {
            super(1, Id, Name);
        }
    }
    public ACDevice Device;
    public Exchanger EX;
    public int MultiTargetIndex;
    public int TargetId;
    /**
     * Starts true. Both InReply and DoExchange skip the exchange while it is set.
     */
    public boolean WasError = true;
    public final PEvent WriteCompleteEvent = new PEvent();
    public final IstrContainer MultiTargets = new IstrContainer();
    public ProtCommand LastCommand;
    public int LastReply;
    public int LastBytesReturned;
    public boolean IgnoreReply;
    public boolean NeedTraceLastReply;
    public int ReplyDelay;
    public final __Locker Locker = new __Locker();
    public byte[] ReplyBytes;
    public final PByteArray OutBuffer = new PByteArray(0, 256, 0);
    public final PByteArray InBuffer = new PByteArray(0, 256, 1);
    /**
     * DoExchange rejects any reply whose header declares more bytes than this.
     */
    public int InBufferSize = 256;
    public int OutBufferSize = 256;
    public int InvalidCommandId;
    /**
     * Taken once at construction, so later changes to the options do not reach existing instances.
     */
    public int Timeout = DefaultReadTimeout.get_int();
    public int WriteTimeout = DefaultWriteTimeout.get_int();
    public int TraceLevel = 1;
    public SizeLimString LastErrorString = new SizeLimString(1024);

    /**
     * Only stores and logs the value. The requireNonNull on the cast throws if Tracer is null and
     * throws ClassCastException if it is not a MainActivity; the same guard precedes each log call
     * in this class.
     */
    public void SetTimeout(int msec)
    {
        Timeout = msec;
        Objects.requireNonNull((MainActivity)Device.Tracer);
        MainUti.LogD("Setting timeout: %d\n", msec);
    }

    public abstract boolean SetExchange();
    public abstract boolean GetStatus();
    /**
     * Ids that are not in the Commands table are skipped. Level 3 turns off command and reply
     * tracing in DoExchange.
     */
    public static void SetTraceLevel(byte Level, int... CommandIds)
    {
        for(int id: CommandIds)
        {
            ProtCommand Cmd = FindCommandInTable(id);
            if(Cmd != null)
                Cmd.TraceLevel = Level;
        }
    }
    public boolean IsAngioCode()
    {
        return TargetId == 0xDADA0102;
    }

    /**
     * Case-insensitive substring match against the list from the build config. A null Name throws
     * before any comparison is made.
     */
    public static boolean IsDeviceNameValid(String Name)
    {
        String upperName = Name.toUpperCase();
        String[] validNames = (String[])MainUti.getBuildConfigValue("ValidDeviceNames");
        for(String validName: validNames)
        {
            if(upperName.contains(validName.toUpperCase()))
                return(true);
        }
        return(false);
    }

    /**
     * Default that handles nothing. The demo pump in Dispatch calls this for each frame.
     */
    public boolean DispatchCommand(PByteArray Packet)
    {
        return false;
    }

    /**
     * One step of a simulated link's pump: the frame last written to the demo exchanger is handed
     * to DispatchCommand once the reply to the previous one has been taken from InBuffer. Neither
     * argument is used by this pump.
     */
    public void Dispatch(int What, Object Arg)
    {
        // The cast throws ClassCastException unless EX is the demo exchanger.
        PByteArray LastData = ((ExchangerDemo) EX).LastData;
        synchronized (LastData)
        {
            if (LastData.GetCount() != 0 && InBuffer.IsEmpty())
            {
                DispatchCommand(LastData);
                LastData.FastFlush();
            }
        }
    }

    /**
     * ReplyBytes is reused and grows only when it is too short, so bytes past the returned count
     * may be left over from an earlier reply. A count of 0 leaves the array untouched.
     */
    public synchronized int AcquireReply()
    {
        int count = InBuffer.GetCount();
        if(count != 0)
        {
            if(ReplyBytes == null || ReplyBytes.length < count)
                ReplyBytes = new byte[count];
            System.arraycopy(InBuffer.Items, 0, ReplyBytes, 0, count);
        }
        return count;
    }

    /**
     * Sends the prepared command and, when w is null, reads and checks the reply. On failure it
     * logs the last data written and read, then resends the same buffer once without finalizing it
     * again.
     */
    public Protocol InReply(Runnable w)
    {
        if(WasError)
        {
            DevTrace(Color.rgb(255, 0, 128), "InReply(): WasError, returning\n");
            return this;
        }
        // The count is taken before FinalizeOutput runs, and this length is what the command trace
        // uses.
        int InputBytes = OutBuffer.GetCount();
        try
        {
            FinalizeOutput();
            byte[] Data = (byte[])OutBuffer.Items;
            // The mask clears bits 24..28, where the command index travels, so 0x05000123 and
            // 0x00000123 map to the same table entry.
            int CommandId = MainUti.ExtractUint32(Data, 4) & 0xe0ffffff;
            ProtCommand pCmd = FindCommandInTable(CommandId);
            if(pCmd == null)
            {
                pCmd = new ProtCommand(String.format("%08X", CommandId), CommandId);
                Commands.add(pCmd);
            }
            LastCommand = pCmd;

            DoExchange(w, Data, InputBytes);
        }
        catch(Exception e)
        {
            Objects.requireNonNull((MainActivity)Device.Tracer);
            MainUti.LogD("\n%s", e.getMessage());
            TraceLevel = 1;
            Objects.requireNonNull((MainActivity)Device.Tracer);
            MainUti.LogD("\nLast successfully written data: ");
            PByteArray pba = EX.GetLastWrittenData();
            Device.DevTrace(pba != null && pba.Items != null ?
                    MainUti.BytesToHexString((byte[])pba.Items, 0, pba.GetCount(), false, " ") : "Unknown");
            Objects.requireNonNull((MainActivity)Device.Tracer);
            MainUti.LogD("\nLast successfully read data: ");
            pba = EX.GetLastReadData();
            Device.DevTrace(pba != null && pba.Items != null ?
                    MainUti.BytesToHexString((byte[])pba.Items, 0, pba.GetCount(), false, " ") : "Unknown");
            Objects.requireNonNull((MainActivity)Device.Tracer);
            MainUti.LogD("\n");
            Objects.requireNonNull((MainActivity)Device.Tracer);
            MainUti.LogD("Retrying last command...\n");
            try
            {
                DoExchange(w, (byte[])OutBuffer.Items, InputBytes);
            }
            catch(Exception e1)
            {
                String msg = e1.getMessage();
                // With IgnoreReply the second failure is only logged. Otherwise it goes to
                // DevError, and in both cases WasError then blocks later exchanges.
                if(IgnoreReply)
                {
                    Objects.requireNonNull((MainActivity)Device.Tracer);
                    MainUti.LogD("%s", msg);
                }
                else Device.DevError("%s", msg);
                WasError = true;
            }
        }
        // Both settings apply to one exchange only. The early WasError return above does not reset
        // them.
        IgnoreReply = false;
        ReplyDelay = 0;
        return this;
    }


    public void DevTrace(int flags, String msg, Object... Args)
    {
        Objects.requireNonNull((MainActivity)Device.Tracer);
        MainUti.LogD(msg, Args);
    }

    /**
     * Trace decision: at level 3 it never traces and with an interval of 0 it always traces.
     * Otherwise the first call creates a TimedTrigger of TraceInterval seconds and traces at once,
     * and later calls trace only when the trigger fires.
     */
    public final void DoExchange(Runnable w, byte[] Data, int InputBytes) throws Exception
    {
        if(LastCommand.TraceLevel == 3)
            NeedTraceLastReply = false;
        else if(LastCommand.TraceInterval == 0)
            NeedTraceLastReply = true;
        else if(LastCommand.TraceTrigger != null)
            NeedTraceLastReply = LastCommand.TraceTrigger.Test();
        else
        {
            LastCommand.TraceTrigger = new TimedTrigger(LastCommand.TraceInterval * 1000);
            NeedTraceLastReply = true;
        }
        if(NeedTraceLastReply)
        {
            String commandString = LastCommand.GetCommandString(Data, InputBytes);
            Objects.requireNonNull((MainActivity)Device.Tracer);
            MainUti.LogD("%s", commandString);
        }
        // Emptied before the write so the reply lands at index 0, where the header offsets are
        // read.
        InBuffer.FastFlush();
        if(WasError)
        {
            String className = MainUti.GetClassName(this);
            Objects.requireNonNull((MainActivity)Device.Tracer);
            MainUti.LogD("%s::Write(): Skipping because of WasError\n", className);
            return;
        }
        TickCountBeforeSend = SystemClock.elapsedRealtime();
        if (!EX.Write(OutBuffer))
            throw(MainUti.__throw_ex(2, "Device write error"));
        TickCountAfterSend = SystemClock.elapsedRealtime();
        TotalWriteTickCount += TickCountAfterSend - TickCountBeforeSend;
        TotalBytesWritten += OutBuffer.GetCount();
        boolean InvalidCommand = false;
        if(ReplyDelay != 0)
        {
            // The value 2147483646 (Integer.MAX_VALUE - 1) means the reply read is skipped after
            // the write. Any other non-zero value is slept in milliseconds.
            if(ReplyDelay == 2147483646)
                InvalidCommand = true;
            else
                SystemClock.sleep(ReplyDelay);
        }
        if(!InvalidCommand)
        {
            // When a Runnable is given, reading is left to a new thread running it, and this
            // method returns right after the write.
            if(w == null)
            {
                LastBytesReturned = 0;
                if (WasError)
                    throw(MainUti.__throw_ex(2, "%s::Read(): Skipping because of WasError\n",
                            MainUti.GetClassName(this)));
                // The header holds the size at offset 0 and the reply code at offset 4.
                if (!EX.Read(8))
                    throw(MainUti.__throw_ex(2, "Error occurred while reading reply to command %s%s\n",
                            LastCommand.string, LastBytesReturned == 0 ? ", possibly timeout" : ""));
                try
                {
                    LastBytesReturned = AcquireReply();
                    int Sz = MainUti.ExtractUint32(ReplyBytes, 0);
                    int Rpl = MainUti.ExtractUint32(ReplyBytes, 4);
                    if (Sz > InBufferSize)
                        throw(MainUti.__throw_ex(2, "Target reply length (%d) > input buffer size (%d)", Sz, InBufferSize));
                    // The cast makes this path work only for ProtAngioscan. Any other subclass
                    // gets a ClassCastException, which the catch below wraps.
                    ProtAngioscan P = (ProtAngioscan) this;
                    // Replies 0xE0000006 and 0xE0000007 skip the index check and keep their upper
                    // bits.
                    if (P.IncrementCommandIndex && Rpl != 0xE0000006 && Rpl != 0xE0000007)
                    {
                        /* command index is kept in bits 24..28 of the reply */
                        int CommandIndex = (Rpl >>> 24) & 0x1f;
                        if(CommandIndex != P.CommandIndex)
                            throw(MainUti.__throw("Command index in reply (0x%02X) != Command index in command (0x%02X)", CommandIndex, P.CommandIndex));
                        Rpl &= 0xe0ffffff;
                    }
                    LastReply = Rpl;
                    // A mismatch is an error, except when the reply equals InvalidCommandId and
                    // IgnoreReply is set. LastReply then holds that code for WasAnyError.
                    if (Rpl != LastCommand.Data)
                        if (Rpl != InvalidCommandId)
                            throw(MainUti.__throw_ex(2, "Target reply (0x%X) != last command (0x%X)", Rpl, LastCommand.Data));
                        else if (!IgnoreReply)
                            throw(MainUti.__throw_ex(2, "Command was not recognized by target"));
                    // Sz counts the bytes after the size field. With Sz = 12 and the 8 header
                    // bytes already read, Left = 12 - 4 = 8, so the whole reply is 16 bytes.
                    int Left = Sz - (LastBytesReturned - 4);    /* 4 = command length */
                    if (Left != 0)
                        if (!EX.Read(Left))
                            throw(MainUti.__throw_ex(2, "Error reading command tail"));
                    LastBytesReturned = InBuffer.GetCount();
                    TotalBytesRead += LastBytesReturned;
                    TickCountAfterRead = SystemClock.elapsedRealtime();
                    TotalReadTickCount += TickCountAfterRead - TickCountAfterSend;
                    // Skips the 8-byte header so the In* readers start at the payload.
                    InBuffer.InPosition = 8;
                    if (NeedTraceLastReply)
                    {
                        NeedTraceLastReply = false;
                        String replyString = LastCommand.GetReplyString((byte[])InBuffer.Items, LastBytesReturned);
                        Objects.requireNonNull((MainActivity)Device.Tracer);
                        MainUti.LogD("%s\n", replyString);
                    }
                }
                catch(Exception e)
                {
                    // Wraps any check or read failure with the command name and the bytes received
                    // so far.
                    TraceLevel = 1;
                    throw(MainUti.__throw_ex(3, "%s. Last command: %s\nGot: %s\n",
                            e.getMessage(), LastCommand.string, MainUti.PrintByteArray((byte[])InBuffer.Items, 0, LastBytesReturned)));
                }
            }
            else new Thread(w).start();
        }
    }

    /**
     * Linear scan that returns the first entry whose Data matches, or null.
     */
    public static ProtCommand FindCommandInTable(int CommandData)
    {
        for(ProtCommand Cmd: Commands)
        {
            if(Cmd.Data == CommandData)
                return(Cmd);
        }
        return(null);
    }

    public static VirtObjItem FindVirtObjItem(int Id)
    {
        synchronized(VirtObjItems)
        {
            for (VirtObjItem Item : VirtObjItems)
                if (Item.Id == Id)
                    return (Item);
        }
        return(null);
    }


    /**
     * For Id 0x10 registered as "X" this gives "X (0x10)"; for an unregistered Id it gives just
     * "0x10".
     */
    public static String GetVirtObjDescr(int Id)
    {
        VirtObjItem Item = FindVirtObjItem(Id);
        return(Item != null ?
                MainUti.fsstr("%s (0x%X)", Item.Name, Id) :
                MainUti.fsstr("0x%X", Id));
    }

    public int In32()
    {
        return InBuffer.In32();
    }

    /**
     * Little-endian, so bytes 34 12 give 0x1234. If EnsureInCapacity(2) fails, it returns 0 and
     * leaves InPosition where it was.
     */
    public short In16()
    {
        short n = 0;
        if(InBuffer.EnsureInCapacity(2))
        {
            byte[] Data = (byte[])InBuffer.Items;
            n = (short)((int)Data[InBuffer.InPosition] & 0xFF | (((int)Data[InBuffer.InPosition + 1] & 0xFF) << 8));
            InBuffer.InPosition += 2;
        }
        return(n);
    }

    public byte[] InBytes(int bytes)
    {
        return(InBuffer.InBytes(bytes));
    }

    public boolean InBytes(byte[] bytes, int offset, int length)
    {
        boolean Res = false;
        while(true)
        {
            // Rejects a negative length, a length over 0x1000000, or one that runs past the end of
            // the target array. It shows a toast and returns false.
            if(length < 0 || length > 0x1000000 || (offset + length) > bytes.length)
            {
                MainUti.ErrorToast(true, "Attempt to read %d bytes at offset %d to array of size %d\n", length, offset, bytes.length);
                break;
            }
            if(InBuffer.EnsureInCapacity(length))
            {
                System.arraycopy(InBuffer.Items, InBuffer.InPosition, bytes, offset, length);
                InBuffer.InPosition += length;
                return(true);
            }
            break;
        }
        return(Res);
    }

    /**
     * One unsigned length byte (0..255) comes before the text. If that byte is missing, a size of
     * 0 is passed on.
     */
    public String InString8()
    {
        int size = 0;
        if(InBuffer.EnsureInCapacity(1))
            size = ((byte[])InBuffer.Items)[InBuffer.InPosition++] & 0xFF;
        return(InBuffer.InString(size));
    }

    /**
     * With zeroTerminate, "abc" is written as the count 4 followed by bytes 61 62 63 00. The count
     * is the number of bytes getBytes gives, plus 1.
     */
    public Protocol Out(String str, boolean zeroTerminate)
    {
        if(!zeroTerminate)
            OutBuffer.Out(str, true);
        else
        {
            byte[] bytes = str.getBytes();
            OutBuffer.Out(bytes.length + 1);
            OutBuffer.Out(bytes);
            OutBuffer.Out((byte)0);
        }
        return(this);
    }

    public abstract boolean Boot();
    public abstract void FinalizeOutput();
    public abstract boolean WriteVirtSFR(int RegId, int RegValue);

    /**
     * Writes a 0 word at offset 0 and the command at offset 4, which is where InReply reads the
     * command id. LastErrorString is cleared only while no error is pending, so an earlier error
     * message survives.
     */
    public Protocol OutCommand(int CommandData)
    {
        if(!WasError)
            LastErrorString.S = null;
        OutBuffer.FastFlush();
        OutBuffer.Out(0);
        OutBuffer.Out(CommandData);
        return(this);
    }

    public void OnDeviceCreated()
    {
        /* Do nothing */
    }

    /**
     * Also true when the last reply was the invalid-command code, which DoExchange lets through
     * under IgnoreReply.
     */
    public boolean WasAnyError()
    {
        return(WasError || LastReply == InvalidCommandId);
    }
}
