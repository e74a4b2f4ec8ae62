/*
 * Builds an HTML page as a tree in which every HtmlTag is a list of child tags, and serializes it
 * by calling GetText recursively from Root. Flag bit 1 writes a newline after a tag and bit 2
 * writes one right after its opening tag, so HTMLTAG_DOUBLE sets both. On output, '%' in names,
 * attributes and text becomes &#37; and "$$" becomes a literal '%'. The table and row subclasses
 * only add helpers that append tr and td children.
 */
package ru.zenmevan.vk.mainuti;

public class ACHtml {
	public class HtmlTag extends PSContainer<HtmlTag> {
		public String Name, Attribs, Text;
		public int Flags;
		public String EolString;
		static final short HTMLTAG_NEL = 1;
		static final short HTMLTAG_BR = 2;
		static final short HTMLTAG_DOUBLE = 0x0003;
		static final short HTMLTAG_SINGLE = 0x0001;
		static final short HTMLTAG_BLANK = 0;

 public HtmlTag(String name, String attribs, int flags, String text)
		{
			Name = name;
			Attribs = attribs;
			Flags = flags;
			// Line breaks in the text become <br> at construction, before any output escaping.
			Text = text == null ? null : text.replace("\n", "<br>");
			EolString = (Flags & HTMLTAG_NEL) != 0 ? "\n" : "" ;
		}

 public HtmlTag AddTag(String name, String attribs, int flags, String text)
		{
			HtmlTag tag = new HtmlTag(name,attribs,flags,text);
			add(tag);
			return tag;
		}


    /**
     * Searches the descendants depth first, each parent before its children; the tag it is called
     * on is not compared.
     */
    public HtmlTag FindTag(String pName) {
			for (HtmlTag t : this) {
				if (t.Name.equals(pName))
					return t;

				HtmlTag t2 = t.FindTag(pName);
				if (t2 != null)
					return t2;
			}
			return null;
		}


 public HtmlTag AddParagraph(String pText) {
			return AddTag("p",null,HTMLTAG_SINGLE, pText);

		}

 public HtmlTable AddTable(String pParams) {
			HtmlTable t = new HtmlTable(pParams);
			add(t);
			return t;

		}



 public String GetText() {
			StringBuilder sb = new StringBuilder();

			if (Name != null) {
				sb.append("<");
				// A literal % becomes &#37; first, and then $$ becomes %. In this order the %
				// produced from $$ is not escaped again.
				sb.append(Name.replace("%", "&#37;").replace("$$", "%"));
			}

			if (Attribs != null) {
				if (!Attribs.isEmpty()) {
					sb.append(" ");
					sb.append(Attribs.replace("%", "&#37;").replace("$$", "%"));
				}
			}

			if (Name != null) {
				sb.append(">");
			}

			if ((Flags & HTMLTAG_BR) != 0) {
				sb.append("\n");
			}

			// The closing tag is written only when the tag has children or text, so an empty p
			// gives "<p>\n" with no </p>.
			if (!isEmpty() || Text != null) {
				for (HtmlTag t : this) {
					sb.append(t.GetText());
				}

				if (Text != null) {
					if (!Text.isEmpty()) {
						sb.append(Text.replace("%", "&#37;").replace("$$", "%"));
					}
				}

				if (Name != null) {
					sb.append(MainUti.fsstr("</%s>", new Object[]{Name.replace("%", "&#37;").replace("$$", "%")}));
				}
			}

			sb.append(EolString);
			return sb.toString();
		}
	}

	public class HtmlTable extends HtmlTag {
		public HtmlTable(String pParams) {
			super("table",pParams,HTMLTAG_DOUBLE, null);

		}

		public HtmlTableRow AddRow(String pParams) {
			HtmlTableRow r = new HtmlTableRow(pParams);
			add(r);
			return r;

		}
	}

	public class HtmlTableRow extends HtmlTag {
		public HtmlTableRow(String pParams) {
			super("tr",pParams,HTMLTAG_SINGLE, null);

		}

		public HtmlTag AddCell(String pParams, String pText) {
			return AddTag("td",pParams,HTMLTAG_BLANK,pText);
		}

		/**
		 * Adds one td for each tab-separated token of pText, all sharing pParams.
		 */
		public void AddCells(String pParams, String pText) {
			String [] texts = MainUti.StringTokens(pText, "\t");
			for (String text : texts) {
				AddTag("td", pParams, HTMLTAG_BLANK, text);
			}

		}

    public HtmlTag AddCell(String pText) {
			return AddCell(null, pText);
		}

	}

	public HtmlTag Root, Body;

	/**
	 * Body stays null unless emit_head is set; in that case head, its META tag and body are added
	 * under Root in that order.
	 */
	public ACHtml(boolean emit_head, String style) {
		Body = null;
		Root = new HtmlTag("html", null, HtmlTag.HTMLTAG_DOUBLE, null);
		if (emit_head) {
			Root.AddTag("head", null, HtmlTag.HTMLTAG_DOUBLE, null).AddTag("META", "HTTP-EQUIV=\"Content-Type\" content=\"text/html; charset=utf-8\"", HtmlTag.HTMLTAG_SINGLE,  null);
			Body = Root.AddTag("body", "style=\"font-family:sans-serif\"", HtmlTag.HTMLTAG_DOUBLE, null);
		}
	}
}
