/*
 * Manages the device's memory card through ProtAngioscan commands. Every operation sends a
 * command, reads the reply, stores the status word in the shared FResult and interprets it with
 * LastResultOk. Rebuild fetches card sizes, then system.ini, then every user.ini in one batched
 * request, and builds a CardUser for each valid user. Each CardUser lists its .idx test files as
 * CardScan entries. CardINIFile reads and writes INI text either in one request or in buffer-sized
 * portions between OpenFile and CloseFile. Card users are matched against phone profiles, missing
 * tests are imported into the database, and folders are deleted recursively; SystemINI must be
 * read before ApplySystemINI or SetAsCurrent use it.
 */
package com.zenmevan.angiocode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Objects;

import ru.zenmevan.vk.devices.Protocol;
import ru.zenmevan.vk.devices.protangiocode.ACTest;
import ru.zenmevan.vk.devices.protangioscan.ProtAngioscan;
import ru.zenmevan.vk.mainuti.DIstr;
import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.FragmentResult;
import ru.zenmevan.vk.mainuti.INIStream;
import ru.zenmevan.vk.mainuti.IstrContainer;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.MessageBoxer;
import ru.zenmevan.vk.mainuti.PSContainer;
import ru.zenmevan.vk.mainuti.PTime;
import ru.zenmevan.vk.ptoolbaractivity.PToolbarActivity;
import ru.zenmevan.vk.ptoolbaractivity.WaitCursorHider;
import ru.zenmevan.vk.sqlitedb.PRecord;
import ru.zenmevan.vk.sqlitedb.PRecordSet;
import ru.zenmevan.vk.vectors.FPArrayAsVector;

public class MemoryCard
{
    /**
     * Status word from the last card reply, read right after each reply and checked by
     * LastResultOk; 0 means success. The methods of every inner class share and overwrite it, so
     * read it before issuing the next command.
     */
    public int FResult;
    public PSContainer<CardUser> CardUsers; // array of CardUser values
    /**
     * The user number range defaults to 1..9 and is replaced by the UserRange option when
     * ReadSystemINI succeeds.
     */
    public int MinUserNumber;
    public int MaxUserNumber;
    /**
     * Mirrors the CurrentUser option of system.ini; RebuildUsers moves it to the lowest listed
     * user when no loaded user has this number.
     */
    public int CurUserNumber;
    /**
     * Set by GetInfo. Zero makes IsValid false, and DoDownload rejects any file whose reported
     * size is larger than this.
     */
    public int TotalSize;
    public int FreeSize;
    public ProtAngioscan Prot;
    public CardINIFile SystemINI;
    /**
     * Scratch vector of 8-byte items that ImportTestsToPhone flushes and refills on each call to
     * build its timestamp list.
     */
    public FPArrayAsVector Timestamps; // used internally

    // Logs through the device tracer
    private void LogD(String Format, Object... Args)
    {
        Objects.requireNonNull((MainActivity) Prot.Device.Tracer);
        MainUti.LogD(Format, Args);
    }

    //------------------------------------- CardFile ---------------------------------------------

    public class CardFile
    {
        /**
         * Filled only by a successful OpenFile from the reply, so it holds the size of the file as
         * opened.
         */
        public int Size;
        public String FileName;

        public CardFile(String FileName) { this.FileName = FileName; }

        // Opens the file on the card, returns its handle or -1
        public final int OpenFile(int Mode)
        {
            // The reply carries a status, then on success the handle and the file size.
            LogD("Opening on MC: \"%s\"\n", FileName);
            Protocol Prot = MemoryCard.this.Prot;
            Prot.OutCommand(-2147481577);
            Prot.OutBuffer.Out(Mode);
            Prot.Out(FileName, true);
            Prot.InReply(null);
            if(WasAnyError()) return -1;
            FResult = In32();
            // FR_NO_FILE (4) and FR_NO_PATH (5) are accepted so that they are not reported as
            // device errors, but FResult is still not 0, so a missing file quietly gives -1.
            if(LastResultOk(4, 5) && FResult == 0)
            {
                int Result = In32();
                Size = In32();
                return Result;
            }
            return -1;
        }

        // Closes a file opened with OpenFile()
        public final void CloseFile(int Handle)
        {
            Protocol Prot = MemoryCard.this.Prot;
            Prot.OutCommand(-2147481576);
            Prot.OutBuffer.Out(Handle);
            // The status is still checked, so LastResultOk reports a failed close through DevError
            // even though callers get no result.
            Prot.InReply(null);
            if(!WasAnyError())
            {
                FResult = In32();
                LastResultOk(); // discard return value
            }
        }

        // Reads a portion of an open file
        public final boolean ReadPortion(int Handle, byte[] BufferTo, int OffsetTo, int Size)
        {
            boolean Result;
            Result = true;
            Protocol Prot = MemoryCard.this.Prot;
            Prot.OutCommand(-2147481581);
            Prot.OutBuffer.Out(Handle);
            Prot.OutBuffer.Out(Size);
            // The reply holds a status, then the byte count the device returned, then the data
            // itself.
            Prot.InReply(null);
            if(WasAnyError()) Result = false;
            else
            {
                FResult = In32();
                if(!LastResultOk()) Result = false;
                else
                {
                    int SzReturned;
                    SzReturned = In32();
                    // Data is copied only when the device returned exactly the requested count.
                    // BufferTo must have room for OffsetTo + Size bytes.
                    if(SzReturned == Size) Prot.InBytes(BufferTo, OffsetTo, Size);
                    else
                    {
                        Prot.Device.DevError("Error reading file on memory card: expected %u bytes, got %u bytes", Size, SzReturned);
                        Result = false;
                    }
                }
            }
            return Result;
        }

        // Writes a portion of an open file
        public final boolean WritePortion(int Handle, byte[] BufferFrom, int OffsetFrom, int Size)
        {
            Protocol Prot = MemoryCard.this.Prot;
            Prot.OutCommand(-2147481580);
            Prot.OutBuffer.Out(Handle);
            Prot.OutBuffer.Out(Size);
            // Handle, size and data all travel in one command, so Size must fit in the output
            // buffer; Upload's portion size ensures this.
            Prot.OutBuffer.Out(BufferFrom, OffsetFrom, Size);
            Prot.InReply(null);
            if(WasAnyError()) return false;
            FResult = In32();
            return LastResultOk();
        }
    }

    //------------------------------------- CardINIFile ------------------------------------------

    public class CardINIFile extends CardFile
    {
        /**
         * The text last known to be on the card; Upload skips writing when the new text equals it,
         * and null forces a write.
         */
        public String DownloadedStr;
        public INIStream Stream;
        /**
         * Once true, DoDownload returns at once, so a file is fetched from the card at most once
         * per object.
         */
        public boolean IsValid;

        /**
         * With Download false only an empty stream is made, and DoDownload fetches the file later;
         * CardScan uses this so .idx files are fetched only when imported.
         */
        public CardINIFile(String FileName, boolean Download)
        {
            super(FileName);
            if(Download) DoDownload();
            else Stream = new INIStream();
        }

        /**
         * Wraps text already fetched, such as the batched user.ini texts, without touching the
         * card. DownloadedStr stays null, so the first Upload always writes.
         */
        public CardINIFile(String FileName, String Text)
        {
            super(FileName);
            Stream = new INIStream(Text);
            Stream.FileName = FileName;
            IsValid = true;
        }

        public boolean DoDownload()
        {
            if(IsValid) return true;
            byte[] Data = null;
            Stream = null;
            // Size is set only by OpenFile, which this object has not yet called, so for a new
            // object it is 0; on AngioCode targets the choice then depends only on InBufferSize.
            if(Prot.IsAngioCode() && Size < Prot.InBufferSize - 32)
            {
                // small file: read it with a single request
                LogD("Downloading \"%s\"\n", FileName);
                Prot.OutCommand(-2147481585);
                Prot.Out(FileName, false);
                Prot.InReply(null);
                if(!WasAnyError())
                {
                    FResult = In32();
                    if(LastResultOk())
                    {
                        int Length = In32();
                        // A length outside the input buffer leaves Data null, so an empty stream
                        // is used and IsValid stays false.
                        if(Length >= 0 && Length < Prot.InBufferSize) Data = Prot.InBytes(Length);
                    }
                }
            }
            else
            {
                int Handle = OpenFile(1);
                if(Handle != -1)
                {
                    try
                    {
                        // A size larger than the card's total size is treated as invalid, and the
                        // read is abandoned before any buffer is allocated.
                        if(Size > TotalSize)
                        {
                            Prot.Device.DevError("Invalid file size: %s", FileName);
                            MainUti.__throw();
                        }
                        // Portions are the buffer minus 16 bytes, rounded down to a multiple of
                        // 512. For example, InBufferSize 4096 gives 4080 & ~511 = 3584, so a file
                        // of 8000 bytes is read as 2 portions of 3584 bytes and a rest of 832
                        // bytes.
                        int PortionSize = (Prot.InBufferSize - 16) & ~0x1ff;
                        int Portions = Size / PortionSize;
                        Data = new byte[Size];
                        int Offset = 0;
                        while(Portions-- != 0)
                        {
                            if(!ReadPortion(Handle, Data, Offset, PortionSize) || WasAnyError()) MainUti.__throw();
                            Offset += PortionSize;
                        }
                        int Rest = Size % PortionSize;
                        if(Rest != 0 && (!ReadPortion(Handle, Data, Offset, Rest) || WasAnyError())) MainUti.__throw();
                    }
                    catch(Exception E)
                    {Data = null; /* read errors are reported by the protocol; a partly read file is not parsed */}
                    // The handle is closed whether or not every portion was read.
                    CloseFile(Handle);
                }
            }
            if(Data != null)
            {
                try
                {
                    // AngioCode targets decode with the platform default charset and other targets
                    // with cp1251. The raw text is kept in DownloadedStr so that Upload can detect
                    // changes.
                    Stream = new INIStream(DownloadedStr = Prot.IsAngioCode() ? new String(Data) : new String(Data, "cp1251"));
                }
                catch(Exception E)
                {}
                IsValid = true;
            }
            else Stream = new INIStream();
            return IsValid;
        }

        public boolean Upload()
        {
            String Text = Stream.BuildOutput();
            if(Text.equals(DownloadedStr)) return true; // nothing changed
            byte[] Data = null;
            try
            {
                // The encoding is chosen by TargetId; if encoding fails, Data stays null and the
                // upload returns false without opening a file.
                Data = (Prot.TargetId == -623247102) ? Text.getBytes() : Text.getBytes("cp1251");
            }
            catch(Exception E)
            {}
            if(Data == null) return false;
            int Handle = OpenFile(10);
            if(Handle == -1) return false;
            boolean Result = true;
            // Portions are sized from the output buffer with the same rounding as in DoDownload:
            // OutBufferSize 2048 gives 2032 & ~511 = 1536 bytes per portion.
            int PortionSize = (Prot.OutBufferSize - 16) & ~0x1ff;
            int Portions = Data.length / PortionSize;
            int Offset = 0;
            try
            {
                while(Portions-- != 0)
                {
                    if(!WritePortion(Handle, Data, Offset, PortionSize) || WasAnyError()) MainUti.__throw();
                    Offset += PortionSize;
                }
                int Rest = Data.length % PortionSize;
                if(Rest != 0 && (!WritePortion(Handle, Data, Offset, Rest) || WasAnyError())) MainUti.__throw();
            }
            catch(Exception E)
            {
                Result = false;
            }
            // The handle is closed even after a failed portion; DownloadedStr is kept unchanged on
            // failure, so a later Upload writes again.
            CloseFile(Handle);
            // once written, the card holds this file's text
            if(Result) { IsValid = true; DownloadedStr = Text; }
            return Result;
        }
    }

    //---------------------------------------- CardScan ------------------------------------------

    public class CardScan
    {
        /**
         * The file's date and time from the directory entry, converted through PTime to
         * milliseconds. ImportTestsToPhone matches it against CreationDate in the database.
         */
        public long Timestamp;
        public CardINIFile IdxFile; // *.idx file in the user folder

        public CardScan(String FileName, ProtAngioscan.SD_FILE_INFO FileInfo)
        {
            IdxFile = new CardINIFile(FileName, false);
            Timestamp = new PTime(FileInfo.fdate.get(), FileInfo.ftime.get(), false).Millis;
        }

        public CardScan(String FileName, ProtAngioscan.SD_FILE_INFO2 FileInfo)
        {
            IdxFile = new CardINIFile(FileName, false);
            Timestamp = new PTime(FileInfo.fdate.get(), FileInfo.ftime.get(), false).Millis;
        }
    }

    //---------------------------------------- CardUser ------------------------------------------

    public class CardUser implements Comparable
    {
        /**
         * Lets code outside MemoryCard reach the card that owns this user.
         */
        public final MemoryCard owner = MemoryCard.this;
        /**
         * The user's folder on the card is \USERS\<UserNumber>; ordering and equality use only
         * this number.
         */
        public int UserNumber;
        public UserProfile UP;
        public CardINIFile UserINI; // user.ini file in user folder
        public PSContainer<CardScan> CardScans = new PSContainer<>();
        /**
         * Set by CheckRegistration when the USER section of user.ini has an email item; it decides
         * whether ImportToPhone asks for the user's details first.
         */
        public boolean WasRegistered; // using E-Mail as indicator

        /**
         * The test list and profile are built only when the given text produced a valid INI file.
         */
        public CardUser(int Number, String UserINIText)
        {
            UserNumber = Number;
            UserINI = new CardINIFile(MainUti.fsstr("\\USERS\\%d\\user.ini", UserNumber), UserINIText);
            if(UserINI.IsValid)
            {
                CardScans.clear();
                ScanFolder(MainUti.fsstr("\\USERS\\%d", UserNumber));
                UP = new UserProfile(this);
                CheckRegistration();
            }
        }

        /**
         * Makes a card user from a phone profile. Its user.ini object is created without
         * downloading, so no card traffic happens here.
         */
        public CardUser(int Number, UserProfile UserToAdd)
        {
            UserNumber = Number;
            UP = UserToAdd;
            UserINI = new CardINIFile(MainUti.fsstr("\\USERS\\%d\\user.ini", UserNumber), false);
        }

        /**
         * A positive result against null, otherwise the difference of user numbers, so
         * CardUsers.Sort orders users by ascending number.
         */
        @Override public int compareTo(Object Another) { CardUser U = (CardUser) Another; return (U == null) ? 1 : (UserNumber - U.UserNumber); }
        @Override public boolean equals(Object o) { return (o instanceof CardUser) && (UserNumber == ((CardUser) o).UserNumber); }

        public boolean IsRegistered()
        {
            // Profile ids 0 and -1 both count as not registered on the phone.
            return UserINI.IsValid && (UP.Id != 0) && (UP.Id != -1);
        }

        /**
         * Appends to CardScans, so callers clear the list first when they need a fresh listing.
         */
        public final void ScanFolder(String Folder)
        {
            if(Prot.IsAngioCode())
            {
                LogD("Reading folder \"%s\"\n", Folder);
                Prot.OutCommand(-2147481583);
                Prot.Out(Folder, false);
                Prot.Out("idx", false);
                Prot.InReply(null);
                if(!WasAnyError())
                {
                    FResult = In32();
                    if(LastResultOk())
                    {
                        int NumItems = In32();
                        // One record buffer is reused for every entry; each CardScan takes its
                        // file name and timestamp during construction, before the buffer is
                        // overwritten.
                        ProtAngioscan.SD_FILE_INFO2 FinfoBuf;
                        FinfoBuf = new ProtAngioscan.SD_FILE_INFO2();
                        while(NumItems-- != 0)
                        {
                            Prot.InBytes(FinfoBuf.GetData(), 0, FinfoBuf.GetSize());
                            CardScans.add(new CardScan(MainUti.fsstr("%s\\%s", Folder, FinfoBuf.fname.get()), FinfoBuf));
                        }
                    }
                }
            }
            else
            {
                // Other targets walk the directory entry by entry. GetNextFileInfo carries no
                // directory handle, so subfolders are only collected here and scanned after the
                // current listing ends.
                if(OpenDir(Folder, false))
                {
                    ProtAngioscan.SD_FILE_INFO FI;
                    ArrayList<String> SubFolders;
                    FI = new ProtAngioscan.SD_FILE_INFO();
                    SubFolders = new IstrContainer();
                    while(GetNextFileInfo(FI))
                    {
                        String FileName;
                        FileName = MainUti.fsstr("%s\\%s", Folder, FI.FileName);
                        LogD("Got file name: \"%s\"\n", FileName);
                        if((FI.fattrib.get() & 0x10) != 0) SubFolders.add(FileName); // directory
                        else
                        {
                            if(FI.FileName.toLowerCase().endsWith(".idx")) CardScans.add(new CardScan(FileName, FI));
                        }
                    }
                    {
                        Iterator<String> SubFolderIterator = SubFolders.iterator();
                        while(SubFolderIterator.hasNext())
                        {
                            String CurString;
                            CurString = SubFolderIterator.next();
                            {ScanFolder(CurString);}
                        }
                    }
                }
            }
        }

        public boolean CheckRegistration()
        {
            UserProfile UP;
            // The local UP hides the field: the field is the card-side profile, and the local
            // variable holds the matching phone profile.
            UserINI.Stream.OutSection("USER");
            WasRegistered = UserINI.Stream.FindItem("email") != null;
            // Returns whether a phone profile matches; when one does, it updates this card user
            // through ApplyToCardUserProfile.
            boolean Result = ((UP = AngioCodeApplication.Users.Find(this.UP)) != null);
            if(Result) UP.ApplyToCardUserProfile(this);
            return Result;
        }

        public boolean ImportTestsToPhone()
        {
            boolean Result = false;
            try(WaitCursorHider D = new WaitCursorHider(R.string.MSG_IMPT_TESTS))
            {
                UserProfile UP = AngioCodeApplication.Users.Find(this.UP);
                boolean NotFound = (UP == null);
                MainUti._assert_if_true(NotFound);
                if(!NotFound)
                {
                    /* build the incoming comma-separated timestamps string */
                    CardScan CurRec = null;
                    // Each timestamp is stored as 8 bytes, the low 32 bits first and then the high
                    // 32 bits.
                    Timestamps.FastFlush();
                    Timestamps.Items = null;
                    {
                        Iterator<CardScan> ScanIterator = CardScans.iterator();
                        while(ScanIterator.hasNext())
                        {
                            CurRec = ScanIterator.next();
                            {
                                long Ts = CurRec.Timestamp;
                                boolean BadSize = (Timestamps.ObjectSize != 8);
                                MainUti._assert_if_true(BadSize);
                                if(!BadSize && Timestamps.EnsureOutCapacity(8))
                                {
                                    byte[] Items = (byte[]) Timestamps.Items;
                                    int Pos = Timestamps.Count;
                                    if(MainUti.StoreCheck(Items, Pos, 8))
                                    {
                                        MainUti.StoreInt((int) Ts, Items, Pos);
                                        MainUti.StoreInt((int) (Ts >>> 32), Items, Pos + 4);
                                    }
                                    Timestamps.Count += 8;
                                }
                            }
                        }
                    }
                    /* query the creation dates of tests already present in the database or the recycle bin */
                    String NewTsMillisAsCSV = Timestamps.ToAscii();
                    // Fetches the creation dates that already exist for this user in Results, or
                    // for any user in RecycledResults, so recycled tests are not brought back.
                    final String query_string = MainUti.fsstr("select CreationDate from Results where UserId=%d and CreationDate in (%s) union select CreationDate from RecycledResults where CreationDate in (%s)",
                        UP.Id, NewTsMillisAsCSV, NewTsMillisAsCSV);
                    try(PRecordSet RS = new PRecordSet(AngioCodeApplication.DBase, "Results", query_string))
                    {
                        boolean ImportedOrExported = false;
                        PRecord StoredRec;
                        String ts;
                        long LongRecTs;
                        final String CreationDateField = "CreationDate";
                        /* process all tests - import / delete */
                        Iterator<CardScan> ScanIterator = CardScans.iterator();
                        while(ScanIterator.hasNext())
                        {
                            CurRec = ScanIterator.next();
                            {
                                ts = MainUti.TimeToString(CurRec.Timestamp);
                                LongRecTs = CurRec.Timestamp;
                                /* test exists? */
                                StoredRec = null;
                                // A linear search of the result set for each scan; a record
                                // without the CreationDate field ends the search for that scan.
                                for(int i = 0; i < RS.GetCount(); i++)
                                {
                                    PRecord Rec = RS.GetRecord(i);
                                    if(!Rec.FieldExists(CreationDateField)) break;
                                    if(Rec.FieldGetLong(CreationDateField) == LongRecTs)
                                    {
                                        StoredRec = Rec;
                                        break;
                                    }
                                }
                                if(StoredRec == null)
                                {
                                    // If the .idx file cannot be downloaded, the scan is skipped
                                    // completely, including the deletion below.
                                    if(!CurRec.IdxFile.DoDownload()) continue;
                                    LogD("\"%s\": Importing test from card: %s\n", UP.FullName, ts);
                                    TestResult NewTR = new TestResult(CurRec, UP);
                                    UP.TestResults.ThisList.add(NewTR);
                                    NewTR.Save(true);
                                    ImportedOrExported = true;
                                }
                                // When deletion on the card is enabled, tests already in the
                                // database are deleted as well as newly imported ones.
                                if(MainActivity.DelTestsOnSD.get())
                                {
                                    LogD("\"%s\": Deleting test on card: %s\n", UP.FullName, ts);
                                    Delete(CurRec.IdxFile.FileName, true, false);
                                }
                            }
                        }
                        // True only when at least one test was imported; tests that were only
                        // deleted do not count.
                        Result = ImportedOrExported;
                    }
                    catch(Exception E)
                    {
                        MainUti.LogError(E, "Failed to ImportTestsToPhone()");
                        Result = false;
                    }
                }
            }
            return Result;
        }

        public void ImportToPhone()
        {
            UserProfile UP;
            {
                boolean Registered = IsRegistered();
                MainUti._assert_if_true(Registered);
                // An already registered user is not imported again.
                if(Registered) return;
            }
            UP = new UserProfile(this);
            AngioCodeApplication.Users.add(UP);
            // The new profile is added to the phone's user list at once, before anything is saved.
            AngioCodeApplication.Users.Sort();
            MainUti.LogD("Importing user \"%s\" from device to phone\n", UP.FullName);
            // A user who never had an email on the card first gets the edit-user screen; saving
            // and importing tests then happen only when that screen returns result code 1.
            if(!WasRegistered) MainActivity.ActMain.SetFragment(new FrgEditUser(), false, 0, new FragmentResult()
            {
                @Override public void OnResult(int ResultCode)
                {
                    if(ResultCode == 1)
                    {
                        UP.SaveToDatabase(true);
                        CheckRegistration();
                        EvHandler.Send_OnCustomEvent(3, 1, 0);
                        if(ImportTestsToPhone()) EvHandler.Send_OnCustomEvent(3, 0, 1);
                    }
                }
            });
            else
            {
                UP.SaveToDatabase(true);
                CheckRegistration();
                // The custom event is sent with (1, 0) after the user is saved, and again with (0,
                // 1) only when tests were imported.
                EvHandler.Send_OnCustomEvent(3, 1, 0);
                if(ImportTestsToPhone()) EvHandler.Send_OnCustomEvent(3, 0, 1);
            }
        }

        public void SetAsCurrent()
        {
            // Proceeds only for a user number different from the current one; the range check
            // against MinUserNumber..MaxUserNumber goes through _assert_if_false.
            if(CurUserNumber != UserNumber && !MainUti._assert_if_false(UserNumber >= MinUserNumber && UserNumber <= MaxUserNumber) && UserNumber != CurUserNumber)
            {
                INIStream S;
                S = SystemINI.Stream;
                S.OutSection("Options");
                S.GetItem("CurrentUser").Value = String.valueOf(UserNumber);
                // ApplySystemINI uploads system.ini without setting the device clock, and
                // CurUserNumber changes only if that succeeds.
                if(ApplySystemINI(false)) CurUserNumber = UserNumber;
            }
        }

        public void Suicide()
        {
            PToolbarActivity.WaitCursor Cursor = PToolbarActivity.WCursor;
            DIstr WaitItem = new DIstr(MainUti.fsstr(MainUti.Rstring(R.string.MSG_DELT_USER)));
            Cursor.Queue.ThisList.add(WaitItem);
            Cursor.PumpQueue();
            try
            {
                // indexOf relies on equals, so it finds the entry with the same user number.
                int Id = CardUsers.indexOf(this);
                CardUsers.remove(Id);
                SystemINI.Stream.OutSection("Options");
                if(CurUserNumber == UserNumber)
                {
                    // When the deleted user was current, the first remaining user, which is the
                    // lowest number after sorting, becomes current, or MinUserNumber when none
                    // remain; the choice is written back to the card.
                    CurUserNumber = (CardUsers.isEmpty() ? MinUserNumber : CardUsers.get(0).UserNumber);
                    SystemINI.Stream.GetItem("CurrentUser").Value = String.valueOf(CurUserNumber);
                    ApplySystemINI(MainActivity.SyncDeviceTime.get());
                }
                // The user's folder is deleted last, after the list and system.ini have been
                // updated.
                Delete(MainUti.fsstr("\\USERS\\%d", UserNumber), true, false);
            }
            finally
            {
                WaitItem.Data |= 1; // mark the wait message as finished
                PToolbarActivity.WCursor.PumpQueue();
            }
        }
    }

    public MemoryCard(ProtAngioscan AProt)
    {
        // Timestamp items are longs, which matches the 8-byte size that ImportTestsToPhone checks.
        Timestamps = new FPArrayAsVector(long.class, 32, 0);
        CardUsers = new PSContainer<>(9);
        MinUserNumber = 1;
        MaxUserNumber = 9;
        CurUserNumber = MinUserNumber;
        Prot = AProt;
    }

    public boolean IsInstalled()
    {
        // Reads the memory-card field of the hardware configuration; any nonzero value means a
        // card is present.
        return Prot.HWConfStruct.SDCard.get() != 0;
    }
    public boolean IsValid() 
    {
        return TotalSize != 0;
    }

    // Checks FResult; results listed in OtherAllowedResults are accepted as well
    public final boolean LastResultOk(int... OtherAllowedResults)
    {
        String ResultStr;
        // A protocol-level error gives false without a device error report, because the protocol
        // has already recorded it.
        if(Prot.WasError) return false;
        switch (FResult)
        {
            case 0: return true;
            case 1: ResultStr = "FR_DISK_ERR"; break;
            case 2: ResultStr = "FR_INT_ERR"; break;
            case 3: ResultStr = "FR_NOT_READY"; break;
            case 4: ResultStr = "FR_NO_FILE"; break;
            case 5: ResultStr = "FR_NO_PATH"; break;
            case 6: ResultStr = "FR_INVALID_NAME"; break;
            case 7: ResultStr = "FR_DENIED"; break;
            case 8: ResultStr = "FR_EXIST"; break;
            case 9: ResultStr = "FR_INVALID_OBJECT"; break;
            case 10: ResultStr = "FR_WRITE_PROTECTED"; break;
            case 11: ResultStr = "FR_INVALID_DRIVE"; break;
            case 12: ResultStr = "FR_NOT_ENABLED"; break;
            case 13: ResultStr = "FR_NO_FILESYSTEM"; break;
            case 14: ResultStr = "FR_MKFS_ABORTED"; break;
            case 15: ResultStr = "FR_TIMEOUT"; break;
            case 20: ResultStr = "FR_NO_HANDLE"; break;
            case 21: ResultStr = "FR_NO_HEAP"; break;
            case 22: ResultStr = "FR_NO_DISK"; break;
            default: ResultStr = MainUti.fsstr("<Unknown: %d>", FResult); break;
        }
        // Codes listed here are logged and accepted, but FResult keeps its value, so callers that
        // need real success also test FResult == 0, as OpenFile and OpenDir do.
        for(int Res: OtherAllowedResults)
            if(FResult == Res)
            {
                LogD("Ignoring %s\n", ResultStr);
                return true;
            }
        Prot.Device.DevError("Device error in response to command %s: %s (%d)", Prot.LastCommand.string, ResultStr, FResult);
        return false;
    }

    public final boolean WasAnyError()
    {
        return Prot.WasAnyError();
    }

    public int In32()
    {
        return Prot.In32();
    }

    public final boolean OpenDir(String FolderName, boolean TestFolderName)
    {
        boolean res;
        LogD("Opening dir: \"%s\"\n", FolderName);
        Prot.OutCommand(-2147481574);
        Prot.Out(FolderName, true);
        Prot.InReply(null);
        if(WasAnyError()) return false;
        FResult = In32();
        // With TestFolderName set, a missing path (5) is accepted silently but still gives false.
        res = TestFolderName ? (LastResultOk(5) && FResult == 0) : LastResultOk();
        return res;
    }

    public final boolean GetNextFileInfo(ProtAngioscan.SD_FILE_INFO FInfo)
    {
        Prot.OutCommand(-2147481573);
        Prot.InReply(null);
        if(WasAnyError()) return false;
        FResult = In32();
        if(!LastResultOk()) return false;
        // The fixed-size record comes first; its lfsize field gives the length of the name buffer
        // that follows.
        Prot.InBytes(FInfo.GetData(), 0, FInfo.GetSize());
        // the file name follows as a zero-terminated string in a buffer of lfsize bytes
        byte[] Buf;
        Buf = Prot.InBytes(FInfo.lfsize.get());
        int ZTermPos = 0;
        // perform a safe yet quick search for the zero-terminator
        while(ZTermPos < Buf.length)
        {
            if(Buf[ZTermPos] == 0) break;
            else ZTermPos++;
        }
        // An empty name gives false, which ends the callers' listing loops, just as an error does.
        if(ZTermPos == 0) return false;
        FInfo.FileName = new String(Buf, 0, ZTermPos);
        return true;
    }

    public boolean Delete(String FolderOrFileName, boolean WithLongNameSupport, boolean DoDeleteContentOnly)
    {
        boolean Result;
        ProtAngioscan.SD_FILE_INFO FI;
        LogD("Deleting on MC: \"%s\"\n", FolderOrFileName);
        // first try conventional DELETE in case FolderOrFileName points to a file
        if(!DoDeleteContentOnly)
        {
            Prot.OutCommand(-2147481579);
            Prot.Out(FolderOrFileName, true);
            Prot.InReply(null);
            if(WasAnyError()) return false;
            FResult = In32();
            if(WithLongNameSupport ? !LastResultOk(7) : !LastResultOk(4, 7)) return false;
            if(FResult == 0 || ((!WithLongNameSupport) && (FResult == 4))) return true;
        }
        if(((FResult != 7) && // FR_DENIED is expected for a folder
            !DoDeleteContentOnly))
        {
            return false;
        }
        // For a folder, files are deleted as they are listed, while subfolders are only collected
        // and deleted after the listing ends, since each subfolder delete opens its own listing.
        if(!OpenDir(FolderOrFileName, false)) return false;
        ArrayList<String> SubFolders;
        FI = new ProtAngioscan.SD_FILE_INFO();
        SubFolders = new IstrContainer();
        while(GetNextFileInfo(FI))
        {
            String FileName;
            FileName = MainUti.fsstr("%s\\%s", FolderOrFileName, FI.FileName);
            if((FI.fattrib.get() & 0x10) != 0) SubFolders.add(FileName); // directory
            else if(!Delete(FileName, true, false)) return false;
        }
        // delete subfolders
        {
            Iterator<String> SubFolderIterator = SubFolders.iterator();
            while(SubFolderIterator.hasNext())
            {
                String FileName = SubFolderIterator.next();
                {if(!Delete(FileName, true, false)) return false;}
            }
        }
        if(DoDeleteContentOnly) Result = true;
        else Result = Delete(FolderOrFileName, WithLongNameSupport, true);
        return Result;
    }

    public boolean DeleteTests(int UserNumber)
    {
        CardUser U = FindUserByNumber(UserNumber);
        // This empties the whole user folder, user.ini included. Upload then writes it back from
        // memory; DownloadedStr is cleared first, as the card no longer holds that text.
        boolean Result = Delete(MainUti.fsstr("\\USERS\\%d", UserNumber), false, true);
        if(Result && U != null)
        {
            // The card no longer holds any test files, so the cached list is emptied too.
            U.CardScans.clear();
            U.UserINI.DownloadedStr = null;
            U.UserINI.Upload();
        }
        return Result;
    }

    /**
     * Linear search by number; returns null when no loaded user has that number.
     */
    public CardUser FindUserByNumber(int UserNumber)
    {
        if(CardUsers != null)
        {
            for(CardUser U: CardUsers)
                if(U.UserNumber == UserNumber) return U;
        }
        return null;
    }

    public boolean Format()
    {
        int SavedTimeout = Prot.Timeout;
        // The longer timeout covers only this command and is restored before the reply is checked,
        // so an error return does not leave it raised. The argument is the same constant that
        // ApplySystemINI sends.
        Prot.SetTimeout(10000);
        Prot.OutCommand(-2147481578);
        Prot.OutBuffer.Out(-15532287);
        Prot.InReply(null);
        Prot.SetTimeout(SavedTimeout);
        if(WasAnyError()) return false;
        FResult = In32();
        return LastResultOk();
    }

    public void Rebuild()
    {
        try(WaitCursorHider D = new WaitCursorHider(R.string.MSG_READING_SD))
        {
            // Stops with the old state when no card is installed, GetInfo fails or the total size
            // is 0; ReadSystemINI runs before RebuildUsers so the current user number it reads can
            // be checked there.
            if(!IsInstalled() || !GetInfo() || !IsValid()) return;
            ReadSystemINI();
            RebuildUsers();
        }
    }

    public final void RebuildUsers()
    {
        CardUsers.clear();

        // Read the user.ini files of all user folders in a single request
        int[] dslot = {17, 18, 19, 20, 21, 22, 23, 24, 25};
        String[] FolderContents = new String[9];
        Prot.OutCommand(-2147481556);
        // Sends the count, then nine slot values, one for each user folder 1..9.
        Prot.OutBuffer.Out(9);
        for(int FileNumber = 0; FileNumber < 9; FileNumber++) Prot.OutBuffer.Out(dslot[FileNumber]);
        Prot.InReply(null);
        if(!WasAnyError())
        {
            int NamePresenceMask;
            NamePresenceMask = In32();
            // Bit i of the mask means the text for user i+1 follows as a length-prefixed string;
            // for example, mask 5 (binary 101) returns texts for users 1 and 3. After an error
            // every slot stays null, and no users are loaded.
            for(int FileNumber = 0; FileNumber < 9; FileNumber++) FolderContents[FileNumber] = ((NamePresenceMask & (1 << FileNumber)) != 0) ? Prot.InBuffer.InString(Prot.InBuffer.In32()) : null;
        }

        for(int UserIndex = 0; UserIndex < 9; UserIndex++)
        {
            if(FolderContents[UserIndex] != null)
            {
                // Array index 0..8 maps to user number 1..9 whatever the range in system.ini says.
                CardUser CurUser = new CardUser(UserIndex + 1, FolderContents[UserIndex]);
                if(CurUser.UserINI.IsValid)
                {
                    CardUsers.add(CurUser);
                    LogD("User #%d: \"%s\", %s, Registered: %b\n", CurUser.UserNumber, CurUser.UP.FullName, MainUti.TimeToString(CurUser.UP.Birthday, (MainUti.IsRussian ? 256 : 0) | 1), CurUser.IsRegistered());
                }
            }
        }

        // Sorting by user number makes entry 0 the lowest-numbered user, which the fallback below
        // and Suicide rely on.
        CardUsers.Sort();
        if(!(CardUsers.isEmpty()))
        {
            /* make sure first record is selected in the list of users if current user doesn't appear */
            if(FindUserByNumber(CurUserNumber) == null)
            {
                CurUserNumber = CardUsers.get(0).UserNumber;
            }
        }
    }

    public boolean ApplySystemINI(boolean UpdateDeviceDateTime)
    {
        INIStream stream = SystemINI.Stream;
        stream.OutSection("Options");
        // The option is stored as tenths, rounded. For example, 1.25 becomes 12.5, which
        // Math.round makes 13.
        int min_pi = (int) Math.round(MainActivity.MinValidINP.get_double() * 10);
        stream.GetItem("MinPI").Value = String.valueOf(min_pi);
        int test_wave_count = ACTest.TestWaveCount.get();
        // An index beyond the end of TabWaveCount falls back to entry 0.
        test_wave_count = ACTest.TabWaveCount[test_wave_count > ACTest.TabWaveCount.length - 1 ? 0 : test_wave_count];
        stream.GetItem("TestWaveCount").Value = String.valueOf(test_wave_count);
        // The command that follows is sent only when system.ini was uploaded.
        if(!SystemINI.Upload()) return false;
        ProtAngioscan.PCDate_t DTR = new ProtAngioscan.PCDate_t();
        // When UpdateDeviceDateTime is false, the date struct is sent without setting its enable
        // flag or its fields.
        if(UpdateDeviceDateTime)
        {
            DTR.enable.set((byte) 1);
            Calendar CDate = Calendar.getInstance();
            DTR.year.set((short) CDate.get(Calendar.YEAR));
            // Calendar months start at 0, so 1 is added to get 1..12.
            DTR.month.set((byte) (CDate.get(Calendar.MONTH) + 1));
            DTR.day.set((byte) CDate.get(Calendar.DAY_OF_MONTH));
            DTR.hour.set((byte) CDate.get(Calendar.HOUR_OF_DAY));
            DTR.min.set((byte) CDate.get(Calendar.MINUTE));
            DTR.sec.set((byte) CDate.get(Calendar.SECOND));
        }
        Prot.OutCommand(-2147481575);
        Prot.OutBuffer.Out(-15532287);
        Prot.OutBuffer.Out(DTR.GetData(), 0, DTR.GetSize());
        Prot.InReply(null);
        if(WasAnyError()) return false;
        FResult = In32();
        return LastResultOk();
    }

    public final void ReadSystemINI()
    {
        INIStream S;
        // Downloads at once; if that fails, the current user and range keep their previous values.
        SystemINI = new CardINIFile("\\system.ini", true);
        if(SystemINI.IsValid)
        {
            S = SystemINI.Stream;
            S.OutSection("Options");
            CurUserNumber = S.In("CurrentUser", 1);
            // CurrentUser defaults to 1 and UserRange to "1-9"; a value that does not split into
            // exactly two parts on "-" leaves the range unchanged.
            String[] NumRange = MainUti.StringTokens(S.In("UserRange", "1-9"), "-");
            if(NumRange.length == 2)
            {try
            {
                MinUserNumber = (int) MainUti.GetValEx(NumRange[0]);
                MaxUserNumber = (int) MainUti.GetValEx(NumRange[1]);
            }
            catch(Exception E)
            {/* no msg by design */}}
        }
    }

    public final boolean GetInfo()
    {
        // The sizes are zeroed first, so a failed request leaves IsValid false.
        TotalSize = FreeSize = 0;
        Prot.OutCommand(-2147481584);
        Prot.InReply(null);
        if(WasAnyError()) return false;
        FResult = In32();
        if(LastResultOk())
        {
            TotalSize = In32();
            FreeSize = In32();
            LogD("Memory Card: Total = %s, Free = %s\n", MainUti.SizeToString(TotalSize), MainUti.SizeToString(FreeSize));
            return true;
        }
        else return false;
    }

    public void ImportNewData()
    {
        MainUti.LogD("MemoryCard::ImportNewData()\n");
        int UsersFound = 0;
        {
            Iterator<CardUser> UserIterator = this.CardUsers.iterator();
            while(UserIterator.hasNext())
            {
                CardUser U = UserIterator.next();
                {
                    // Unregistered users are only counted, and only when they have tests or had an
                    // email; registered users get their new tests imported right away.
                    if(!U.IsRegistered())
                    {
                        if((!U.CardScans.isEmpty()) || U.WasRegistered)
                            UsersFound++;
                    }
                    else if(U.ImportTestsToPhone())
                        if(U.UP.Id == MainActivity.SelUserId.get_int())
                            EvHandler.Send_OnCustomEvent(3, 0, 1);
                }
            }
        }
        // One confirmation covers every new user; on confirmation the card is checked again before
        // each unregistered user is imported with ImportToPhone.
        if(UsersFound != 0)
            MainUti.MessageBoxEx(MainActivity.ActMain, 144,
                MainUti.Rstring(R.string.MSG_CONFIRM), MainUti.fsstr(R.string.MSG_NEW_USERS, UsersFound), new MessageBoxer()
                {
                    @Override public void OnPositiveResult()
                    {
                        if(MainActivity.IsMemoryCardValid(true))
                        {
                            PToolbarActivity.WaitCursor Cursor = PToolbarActivity.WCursor;
                            DIstr WaitItem = new DIstr(MainUti.fsstr(MainUti.Rstring(R.string.MSG_IMPT_DATA)));
                            Cursor.Queue.ThisList.add(WaitItem);
                            Cursor.PumpQueue();
                            try
                            {
                                for(CardUser CurUser: CardUsers)
                                    if(!CurUser.IsRegistered())
                                        CurUser.ImportToPhone();
                            }
                            finally
                            {
                                // Runs even when an import throws, so the wait message is always
                                // finished.
                                WaitItem.Data |= 1; // mark the wait message as finished
                                PToolbarActivity.WCursor.PumpQueue();
                            }
                        }
                    }
                    @Override public void PreSetup() { this.SetNegativeButtonText(R.string.MSG_NOT_NOW); }
                });
    }
};
