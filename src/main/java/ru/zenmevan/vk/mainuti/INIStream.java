/*
 * Reads and writes INI-style text as an ordered list of named sections of name=value items. A
 * section may carry a nested INIStream for a deeper level, written with extra leading brackets.
 * Parse collects the meaningful lines, and Read walks them with a shared index, so child streams
 * advance the same cursor and hand control back when they reach a shallower header. Callers select
 * a section with OutSection before In or Out, which look up or create items in CurSection.
 * WriteToFile renders the tree recursively, and close saves a top-level file-backed stream.
 */
package ru.zenmevan.vk.mainuti;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;

@SuppressWarnings("UnusedReturnValue")
public class INIStream implements AutoCloseable
{
	public PSContainer<SectionItem> Sections;
	/**
	 * With bit 0x200 set and bit 1 clear the file is not read; otherwise it is parsed, and a
	 * missing or unreadable file leaves the stream empty.
	 */
	public INIStream(String fn, int flags){
		DummyItem=new INIItem("","");
		Sections=new PSContainer<>();
		FileName=fn;
		Flags=flags;
		if( ( (flags&0x200) != 0 ) && ( (flags&1) == 0 ) ) return;
		try{
			Parse(new FileReader(fn));
		}catch (IOException ignore){
		}
	}
	public INIStream Out(String ins, int val){
		GetItem(ins).Value=String.valueOf(val);
		return this;
	}
	/**
	 * as_int stores 1 or 0 instead of true or false.
	 */
	public INIStream Out(String ins, boolean val, boolean as_int){
		GetItem(ins).Value=as_int?String.valueOf( val?1:0 ):String.valueOf(val);
		return this;
	}
	/**
	 * null is stored as an empty string, so reads return "" rather than null.
	 */
	public INIStream Out(String ins, String val){
		GetItem(ins).Value=val==null?"":val;
		return this;
	}
	/**
	 * Reuses a section with exactly this name or appends a new one, and makes it the target of
	 * later In and Out calls.
	 */
	public INIStream OutSection(String name){
		SectionItem section=FindSection(name);
		if( section==null ){
			Sections.add( section=new SectionItem(name) );
		}
		CurSection=section;
		return this;
	}
	/**
	 * A missing item, an empty value or a value GetValEx cannot parse all give def_value; only the
	 * parse failure is logged.
	 */
	public int In(String ins, int def_value){
		INIItem item=FindItem(ins);
		int value=def_value;
		if( item == null ) return value;
		try{
			if( !item.Value.isEmpty() ) value=(int)MainUti.GetValEx(item.Value);
		}catch (Exception e){
			MainUti.LogError(e, "INIStream.In(): Not an integer");
		}
		return value;
	}
	/**
	 * A value starting with a digit is read as an integer where nonzero means true, so "2" gives
	 * true; otherwise Boolean.parseBoolean applies, so "yes" gives false.
	 */
	public boolean In(String ins, boolean def_value){
		INIItem item=FindItem(ins);
		boolean value=def_value;
		if( item==null ) return value;
		try{
			if( !item.Value.isEmpty() )
				if( Character.isDigit(item.Value.charAt(0)) ) value=Integer.parseInt(item.Value)!=0;
					else value=Boolean.parseBoolean(item.Value);
		}catch (Exception e){
			MainUti.LogError(e, "INIStream.In(): Not a boolean");
		}
		return value;
	}
	public double In(String ins, double def_value){
		INIItem item=FindItem(ins);
		double value=def_value;
		if( item==null ) return value;
		try{
			if( !item.Value.isEmpty() ) value=MainUti.GetValExDouble(item.Value);
		}catch (Exception e){
			MainUti.LogError(e, "INIStream.In(): Not a double");
		}
		return value;
	}
	public String In(String ins, String def_value){
		INIItem item=FindItem(ins);
		if( item==null ) return def_value==null ? "" : def_value;
		return item.Value;
	}
	public SectionItem FindSection(String name){
		for( SectionItem s : Sections ){
			if( s.Name.equals(name) ) return s;
		}
		return null;
	}
	/**
	 * With no current section this returns DummyItem instead of null, so the In methods read its
	 * value, which starts empty and yields the default; otherwise it gives the first item with
	 * this name, or null.
	 */
	public INIItem FindItem(String name){
		if( CurSection==null ){
			MainUti.LogError(null, "Attempt to FindItem() without section");
			return DummyItem;
		}
		return CurSection.FindItem(name);
	}
	/**
	 * Unlike FindItem, this appends an empty item when the name is absent; writes made with no
	 * section land on DummyItem, which is not in Sections and so is never written out.
	 */
	public final INIItem GetItem(String name){
		INIItem item;
		if( CurSection==null ){
			MainUti.LogError(null, "Attempt to set record without section");
			item=DummyItem;
		}else{
			item=CurSection.FindItem(name);
			if( item==null ) CurSection.Items.add( item=new INIItem(name,"") );
		}
		return item;
	}
	/**
	 * Keeps the trimmed lines that are not blank or ';' comments, each paired with its line number
	 * for error messages, then reads them from index 0.
	 */
	public final void Parse(Reader reader){
		DIstrContainer data=new DIstrContainer();
		try(LineNumberReader in=new LineNumberReader(reader)){
			String str;
			while( ( str=in.readLine() ) != null ){
				str=str.trim();
				if( str.isEmpty() || str.charAt(0)==';' ) continue;
				data.Add(str,in.getLineNumber());
			}
		}catch (IOException e){
			MainUti.LogError(e, "Failed to close file \"%s\"", FileName);
		}
		int idx[]={0};
		Read(data, idx);
	}
	/**
	 * Clears the sections and the current section first, so the new content replaces the old
	 * rather than merging with it.
	 */
	public void InitFromString(String str){
		Sections.clear();
		CurSection=null;
		Parse(new StringReader(str));
	}
	/**
	 * Empty sections with no child are skipped only when bit 0x40 is set. Each header gets Level+1
	 * opening brackets and one closing bracket, e.g. "[[name]" at Level 1; only the top level
	 * flushes.
	 */
	public void WriteToFile(OutputStream fp){
		try{
			for( SectionItem s : Sections ){
				if( (Flags&0x40) != 0 && s.Items.isEmpty() && s.ChildStream == null ) continue;
				for( int i=0; i<=Level; ++i ) fp.write('[');
				MainUti.fprintf(fp,"%s]\n", s.Name);
				s.WriteToFile(fp);
			}
			if( Level==0 ) fp.flush();
		}catch (IOException e){
			MainUti.LogError(e, "Failed to write INIStream");
		}
	}
	/**
	 * index is a one-element array so that nested streams share and advance the same cursor.
	 */
	public final void Read(DIstrContainer data, int[] index){
		while( data.IsValidIndex(index[0]) ){
			DIstr ts=data.get(index[0]);
			String str=ts.string;
			int ch;
			switch(ch=str.charAt(0)){
			case '[':
			{
				// nesting level is the number of '[' following the first one
				int nesting=0;
				{int i=0; while( str.charAt(1+i)=='[' ){ ++i; } nesting=i;}
				// One level deeper means the header opens a child of the most recent section; the
				// child's Read starts on this same line and leaves index on the last line it
				// consumed.
				if( nesting==Level+1 ){
					if( Sections.isEmpty() ){
						MainUti.LogError(null, "INIStream(\"%s\"[%d]): invalid section nesting", FileName,ts.Data);
						return;
					}
					Sections.Top().ChildStream=new INIStream(this, data, index);
				}else if( nesting<Level ){
					index[0]--;
					return;
				}else if( nesting==Level ){
					int p=str.indexOf(']',1);
					if( p==-1 ){
					}else{
						// For "[[child]" nesting is 1, and the name runs from index 2 up to the
						// first ']', giving "child"; a header with no ']' is ignored.
						SectionItem si=new SectionItem( str.substring( nesting+1, p ) );
						Sections.add(si);
					}
				}else{
					MainUti.LogError(null, "INIStream(\"%s\"[%d]): invalid section nesting", FileName,ts.Data);
					return;
				}
			}break;
			// Item lines count only once a section exists, and only if they start with a letter or
			// '_' and have '=' after the first character; duplicate names are appended, so
			// FindItem returns the first.
			default:
				do{
					if( Sections.isEmpty() ) break;
					if( !Character.isLetter(ch) && ch!='_' ) break;
					int p;
					if( ( p=str.indexOf('=',1) ) ==-1 ) break;
					String name=str.substring(0, p), value=str.substring(1+p);
					Sections.Top().Items.add( new INIItem(name.trim(), value.trim() ) );
				}while(false);break;
			}
			++index[0];
		}
	}
	/**
	 * Saves only top-level streams with bit 1 clear whose name does not start with '<', so "<In
	 * Memory>" streams never go to disk.
	 */
	@Override public void close(){
		if( Level==0 && (Flags&1)==0 && FileName.charAt(0)!='<' ){
			try( BufferedOutputStream fp=new BufferedOutputStream(new FileOutputStream(FileName)) ){
				WriteToFile(fp);
			}catch (Exception e){
				MainUti.LogError(e, "Failed to save INIStream (%s)", FileName);
			}
		}
	}
	public String BuildOutput(){
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try{
			WriteToFile(stream);
			stream.close();
		}catch(IOException e){
			MainUti.LogError(e, "Failed to write INIStream");
		}
		return stream.toString().trim();
	}
	@Override public String toString(){
		return BuildOutput();
	}
	/**
	 * Creates an empty child one level deeper, with its flags cleared.
	 */
	public INIStream(INIStream from){
		DummyItem=new INIItem("","");
		Sections=new PSContainer<>();
		CurSection=null;
		FileName=from.FileName;
		Flags=0;
		Level=from.Level+1;
	}
	/**
	 * An index of -1 creates the child without reading any lines.
	 */
	public INIStream(INIStream from, DIstrContainer data, int[] index){
		DummyItem=new INIItem("","");
		Sections=new PSContainer<>();
		CurSection=null;
		FileName=from.FileName;
		Flags=from.Flags;
		Level=from.Level+1;
		if( index[0] != -1 ) Read(data, index);
	}
	public INIStream(){
		DummyItem=new INIItem("","");
		Sections=new PSContainer<>();
		CurSection=null;
		FileName="<In Memory>";
		Flags=0;
		Level=0;
	}
	public INIStream(String in_memory_str){
		DummyItem=new INIItem("","");
		Sections=new PSContainer<>();
		CurSection=null;
		FileName="<In Memory>";
		Flags=0;
		Level=0;
		InitFromString(in_memory_str);
	}

	public INIItem DummyItem;
	public SectionItem CurSection;
	public String FileName;
	public int Flags;
	public int Level;

	public static class INIItem{
		public INIItem(String nn, String vv){
			Name=nn;
			Value=vv;
		}
		@Override public String toString(){
			return MainUti.fsstr("%s=%s", Name, Value);
		}
		public String Name;
		public String Value;
	}
	public static class SectionItem{
		public SectionItem(String name){
			Name=name;
			Items=new PSContainer<>();
		}
		public void WriteToFile(OutputStream fp) throws IOException{
			for( INIItem it : Items ){
				MainUti.fprintf(fp, "%s=%s\n", it.Name, it.Value);
			}
			fp.write('\n');
			if( ChildStream != null ) ChildStream.WriteToFile(fp);
		}
		@Override public String toString(){
			return MainUti.fsstr("[%s]: %d items",Name,Items.size());
		}
		public INIItem FindItem(String name){
			for( INIItem s : Items ){
				if( s.Name.equals(name) ) return s;
			}
			return null;
		}
		public PSContainer<INIItem> Items;
		public INIStream ChildStream;
		public String Name;
	};
};
