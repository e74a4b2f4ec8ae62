/*
 * Formats trace lines for protocol command and reply buffers under the command name held in the
 * inherited string. Both read two 32-bit header words, take a 5-bit field from the second, prefix
 * a thread marker and dump the buffer from offset 8; replies also show send and read times from
 * Protocol's static tick counters.
 */
package ru.zenmevan.vk.devices;

import ru.zenmevan.vk.mainuti.DIstr;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PBoolOption;
import ru.zenmevan.vk.mainuti.TimedTrigger;

public class ProtCommand     extends DIstr
{
    // ------------------------------------------
    // Данные для трассировки
    // ------------------------------------------
    public static PBoolOption LogThreadName = PBoolOption._PBoolOptionFalse("LogThreadName");

    // -------------- Construction, initialization, destruction ---------------------
    public ProtCommand(String S, int DNo) { super(S, DNo); TraceLevel = 1; TraceInterval = 0; }

    // --------------------------- Public fields ------------------------------------
    public byte TraceLevel;
    public byte TraceInterval;
    public TimedTrigger TraceTrigger;
    //=== function ProtCommand::GetCommandString ===========================================
    public String GetCommandString(byte[] Buffer, int Size)
    {
        int HDR0 = MainUti.ExtractUint32(Buffer, 0);
        int HDR1 = MainUti.ExtractUint32(Buffer, 4);
        // Keeps bits 24 to 28 of HDR1, giving 0 to 31; for HDR1 0x23000000 the mask leaves
        // 0x03000000 and ACC is 3.
        int ACC  = (HDR1 & 0x1F000000) >>> 24;

        String ThreadName = "";
        // The main thread gets no prefix; other threads get "*", or their name followed by "*"
        // when LogThreadName is on.
        if(!MainUti.InMainThread()) { ThreadName =  LogThreadName.get() ? MainUti.fsstr("%s*",Thread.currentThread().getName()) : "*"; }

        // A timestamp is added only when TraceInterval is nonzero; the count passed for the dump
        // is HDR0 - 4.
        return MainUti.fsstr("%s%s[%02X.%s: %d] %08X %08X %s ",
                ThreadName,
                TraceInterval != 0 ? MainUti.fsstr("%s ", MainUti.TimeNowToString(12)) : "",
                ACC, string, Size, HDR0, HDR1, MainUti.PrintByteArray(Buffer, 8, HDR0 - 4));
    }

    //=== function ProtCommand::GetReplyString =============================================

    public String GetReplyString(byte[] Buffer, int Size)
    {
        int HDR0 = MainUti.ExtractUint32(Buffer, 0);
        int HDR1 = MainUti.ExtractUint32(Buffer, 4);
        int ACC  = (HDR1 & 0x1F000000) >>> 24;

        String ThreadName = (!MainUti.InMainThread()) ? (LogThreadName.get() ? MainUti.fsstr("%s*",Thread.currentThread().getName()) : "*") : "";

        // The first time is between the before-send and after-send ticks, the second between the
        // after-send and after-read ticks.
        return MainUti.fsstr(" %s<%02X.%s: %d, %d/%d ms> %08X %08X %s ",
                ThreadName,
                ACC, string, Size, (Protocol.TickCountAfterSend - Protocol.TickCountBeforeSend), (Protocol.TickCountAfterRead - Protocol.TickCountAfterSend), HDR0, HDR1, MainUti.PrintByteArray(Buffer, 8, HDR0 - 4));
    }
}//class ProtCommand
