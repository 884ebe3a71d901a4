import java.io.DataInputStream;

/**
 * All game texts, loaded once from the /game.xtxt resource when the class initializes. Each field
 * is bound to a fixed index in that table.
 */
public final class GameStrings {
	/**
	 * Must stay above the static block: static initializers run in source order, so strings is
	 * filled before the block reads it.
	 */
	private static final String[] strings = loadStrings("/game.xtxt");
   
	public final static String text94;
	public final static String text0;
	public final static String text1;
	public final static String text2;
	public final static String text3;
	public final static String text4;
	public final static String text5;
	public final static String text6;
	public final static String text7;
	public final static String text8;
	public final static String text9;
	public final static String text10;
	public final static String menuItemTwo;
	public final static String text12;
	public final static String[] optionLabels;
	public final static String text13;
	public final static String text14;
	public final static String text15;
	
	public final static String text19;

	public final static String[] textList20;
	public final static String[] textList15;
	public final static String text24;
	public final static String text25;
	public final static String text26;
	public final static String text26A;
	public final static String text26B;
	public final static String text27;
	public final static String text28;
	public final static String text29;
	public final static String text30;
	public final static String text31;
	public final static String text34;
	
	public final static String text35;
	public final static String text36;
	public final static String text129;
	public final static String text33;
	public final static String text37;
	public final static String text130;
	
	public final static String text38;
	public final static String text39;
	public final static String text40;
	public final static String text41;
	public final static String text42;
	public final static String text43;
	public final static String text44;
	public final static String text45;
	public final static String text46;
	public final static String text47;

	public final static String text48;
	public final static String text49;
	public final static String text50;
	public final static String text51;
	public final static String text52;
	public final static String[] textList51;
	public final static String text53;
	public final static String text54;

	public final static String[] textList55;
	public final static String text59;
	public final static String[] textList60;
	public final static String text64;

	public final static String text96;
	public final static String text97;
	public final static String text98;
	public final static String text99;
	public final static String text100;
	public final static String text101;
	public final static String text121;
	
	public final static String text65;
	public final static String text66;
	public final static String text67;

	public final static String[] textList68;
	public final static String text71;
	public final static String[] textList72;
	public final static String text113;
	public final static String text131;
	public final static String text76;
	public final static String text77;
	public final static String text114;
	public final static String text78;
	public final static String text79;
	public final static String text80;
	public final static String text81;
	public final static String text82;
	public final static String text83;
	public final static String text84;
	public final static String text85;
	public final static String text86;
	public final static String text87;
	public final static String text88;
	public final static String text89;
	public final static String text90;
	public final static String text91;
	public final static String text92;
	public final static String text93;

	public final static String text102;
	public final static String text103;
	public final static String text104;
	public final static String text105;
	public final static String text106;
	public final static String text107;
	public final static String text108;
	public final static String text109;
	public final static String text115;
	public final static String text116;
	public final static String text117;
	public final static String text118;

	public final static String text119;
	public final static String text120;
	public final static String text95;
	public final static String text110;
	public final static String text111;
	public final static String text112;
	public final static String text122;

	public final static String text136;
	public final static String text137;
	public final static String text138;
	public final static String text139;
	public final static String text140;
	public final static String text141;
	public final static String text142;
	public final static String text123;
	public final static String text124;
	public final static String text125;

	public final static String text127;
	public final static String text128;
	public final static String text132;
	public final static String text133;
	public final static String text134;
	public final static String text135;
	public final static String text143;
	public final static String text144;
	public final static String text145;
	public final static String text146;
	public final static String text147;
	public final static String text148;
	public final static String text149;
	public final static String text150;
	
	/**
	 * menuTexts is not final, so the array and its entries can be replaced after initialization.
	 */
	public static String[] menuTexts;
	static {
		
	    // Indices are positions in the resource. The highest used is 150, so the table needs at
	    // least 151 entries. Fewer entries, or a null table, fails class initialization with
	    // ExceptionInInitializerError.
	    text94 = strings[94];
	    text0 = strings[0];
	    text1 = strings[1];
	    text2 = strings[2];
	    text3 = strings[3];
	    text4 = strings[4];
	    text5 = strings[5];
	    text6 = strings[6];
	    text7 = strings[7];
	    text8 = strings[8];
	    text9 = strings[9];
	    text10 = strings[10];
	    menuItemTwo = strings[11];
	    text12 = strings[12];
	    text13 = strings[13];
	    text14 = strings[14];
	    text15 = strings[15];
	    text19 = strings[19];
	    textList20 = new String[] {
	        strings[20],
	        strings[21],
	        strings[22],
	        strings[23], 
	    };
	    // Order is positional: text19 fills slots 3 and 4, and strings[18] comes last.
	    textList15 = new String[] {
	        text15,
	        strings[16],
	        strings[17],
	        text19,
	        text19, 
	        strings[18],
	    };
	    text24 = strings[24];
	    text25 = strings[25];
	    text26 = strings[26];
	    // Both are the same string as text26. menuTexts uses each in its own run of entries.
	    text26A = text26;
	    text26B = text26;
	    text27 = strings[27];
	    text28 = strings[28];
	    text29 = strings[29];
	    text30 = strings[30];
	    text31 = strings[31];
	    text34 = strings[34];
	    
	    text35 = strings[35];
	    text36 = strings[36];
	    
	    text129 = strings[129];
	    text33 = strings[33];
	    text37 = strings[37];
	    text130 = strings[130];
	    text38 = strings[38];
	    text39 = strings[39];
	    text40 = strings[40];
	    text41 = strings[41];
	    text42 = strings[42];
	    
	    text43 = strings[43];
	    text44 = strings[44];
	    text45 = strings[45];
	    text46 = strings[46];
	    text47 = strings[47];
	    text48 = strings[48];
	    text49 = strings[49];
	    
	    text50 = strings[50];
	    text51 = strings[51];
	    text52 = strings[52];
	    textList51 = new String[] {
	        text51,
	        text52,
	    };
	    text53 = strings[53];
	    text54 = strings[54];
	    textList55 = new String[] {
	        strings[55],
	        strings[56],
	        strings[57],
	        strings[58],
	    };
	    text59 = strings[59];
	    textList60 = new String[] {
	        strings[60],
	        strings[61],
	        strings[62],
	        strings[63],
	    };
	    text64 = strings[64];
	    
	    text96 = strings[96];
	    text97 = strings[97];
	    text98 = strings[98];
	    text99 = strings[99];
	    text100 = strings[100];
	    text101 = strings[101];
	    text121 = strings[121];
	    
	    text65 = strings[65];
	    text66 = strings[66];
	    text67 = strings[67];
	    
	    textList68 = new String[] {
	        strings[68],
	        strings[69],
	        strings[70],
	    };
	    text71 = strings[71];
	    textList72 = new String[] {
	        strings[72],
	        strings[73],
	        strings[74],
	        strings[75],
	    };
	    text113 = strings[113];
	    text131 = strings[131];
	    text76 = strings[76];
	    text77 = strings[77];
	    text114 = strings[114];
	    text78 = strings[78];
	    text79 = strings[79];
	    text80 = strings[80];
	    text81 = strings[81];
	    text82 = strings[82];
	    text83 = strings[83];
	    text84 = strings[84];
	    text85 = strings[85];
	    text86 = strings[86];
	    text87 = strings[87];
	    text88 = strings[88];
	    text89 = strings[89];
	    text90 = strings[90];
	    text91 = strings[91];
	    text92 = strings[92];
	    text93 = strings[93];
	    
	    text102 = strings[102];
	    text103 = strings[103];
	    text104 = strings[104];
	    text105 = strings[105];
	    text106 = strings[106];
	    text107 = strings[107];
	    text108 = strings[108];
	    text109 = strings[109];
	    text115 = strings[115];
	    text116 = strings[116];
	    text117 = strings[117];
	    text118 = strings[118];
	    
	    text119 = strings[119];
	    text120 = strings[120];
	    text95 = strings[95];
	    text110 = strings[110];
	    text111 = strings[111];
	    text112 = strings[112];
	    text122 = strings[122];
	    
	    text136 = strings[136];
	    text137 = strings[137];
	    text138 = strings[138];
	    text139 = strings[139];
	    text140 = strings[140];
	    text141 = strings[141];
	    text142 = strings[142];
	    
	    text123 = strings[123];
	    text124 = strings[124];
	    text125 = strings[125];
	    
	    text127 = strings[127];
	    
	    
	    text128 = strings[128];
	    text132 = strings[132];
	    text133 = strings[133];
	    text134 = strings[134];
	    text135 = strings[135];
	    text143 = strings[143];
	    text144 = strings[144];
	    text145 = strings[145];
	    text146 = strings[146];
	    text147 = strings[147];
	    text148 = strings[148];
	    text149 = strings[149];
	    text150 = strings[150];
	    // Each label is text9 followed by one of three suffixes. menuTexts indexes this array with
	    // DotsAndBoxesCanvas.styleIndex, so that value must be 0 to 2.
	    optionLabels = new String[] {
	        text9 + text10,
	        text9 + menuItemTwo,
	        text9 + text12,
	    };
	    
	    // Entries are looked up by position, so each repeated text holds its own index. Entry 5 is
	    // the label for styleIndex as it was when this class initialized. Later style changes
	    // don't update it unless the array is edited.
	    menuTexts = new String[] {
      		text0,
      		text1,
      		text2,
      		text7,
      		text15,
      		optionLabels[DotsAndBoxesCanvas.styleIndex],
      		text19,
      		text19,
      		text19,
      		text19,
      		text24,
      		text30,
      		text31,
      		text26A,
      		text26A,
      		text26A,
      		text26A,
      		text26A,
      		text26B,
      		text26B,
      		text26B,
      		text26B,
      		text26B,
      		text25,
      		text27,
      		text28,
      		text29,
      		text30,
      		text31,
      		text8,
      		text6,
      		text50,
      		text54,
      		text59,
      		text14,
      		text3,
      		text4,
      		text67,
      		text71,
      		text76,
      		text77,
      		text48,
      		text49,
      		text53,
      		text110,
      		text113,
      		text114,
      		text131,
      	};
	  	
	}
	/**
	 * Resource layout: a big-endian short count, then that many strings as written by writeUTF. A
	 * missing resource or a negative count returns null. A truncated resource returns the array
	 * with unread entries left null.
	 */
	public static final String[] loadStrings(String filename) {
    	String[] _strings = null;
        try {
            // new Object().getClass() is Object.class, and the leading slash makes the name
            // absolute from the archive root.
            DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(filename));
            
            // readShort is signed, so the table holds at most 32767 strings.
            int length = dis.readShort();
            
            _strings = new String[length];
            
            for(int i = 0; i < length; i++) {
                _strings[i] = dis.readUTF(); 
            }
        } catch(Exception e) {
        } 
        return _strings;
    } 
}
