/*
 * Reads a table of interface strings from a bundled resource when the class is first used, and
 * binds each one to a named constant by its position in that table. loadStrings produces the
 * array, and the static block then picks entries by fixed index. It also groups related choices
 * into small arrays and builds menuItemTexts from those constants plus the board style currently
 * held by DotsAndBoxesCanvas. Each binding depends only on position, so inserting or removing an
 * entry in the resource shifts every constant after it.
 */
import java.io.DataInputStream;

public final class GameStrings {
	/**
	 * This field initializer runs before the static block below, because Java runs static
	 * initializers in the order they appear in the source. If this line were moved below the
	 * block, strings would still be null when the block indexes it.
	 */
	private static final String[] strings = loadStrings("/game.xtxt");
   
	public final static String statsTimeLabel;
	public final static String playText;
	public final static String bluetoothText;
	public final static String statisticsText;
	public final static String optionsText;
	public final static String helpMenuText;
	public final static String exitText;
	public final static String startText;
	public final static String nextText;
	public final static String quitGameText;
	public final static String boardLabel;
	public final static String trianglesText;
	public final static String squaresText;
	public final static String hexagonsText;
	/**
	 * The block fills this with exactly three labels, in the order triangles, squares, hexagons.
	 */
	public final static String[] styleNames;
	public final static String backText;
	public final static String setupHelpMenuText;
	public final static String cpuEasyText;
	
	public final static String emptyText;

	/**
	 * The block fills this with four entries taken from consecutive positions 20 to 23.
	 */
	public final static String[] names;
	/**
	 * The block fills this with six entries. Index 0 is cpuEasyText and indices 3 and 4 are both
	 * emptyText, so lookups by player type depend on that order.
	 */
	public final static String[] playerTypeNames;
	public final static String okText;
	public final static String cancelText;
	public final static String placeholderText;
	public final static String knownDeviceText;
	public final static String foundDeviceText;
	public final static String yesText;
	public final static String knownDevicesLabel;
	public final static String noText;
	public final static String searchText;
	public final static String selectText;
	public final static String editText;
	
	public final static String deleteText;
	public final static String menuText;
	public final static String clientJoinedText;
	public final static String changeText;
	public final static String onText;
	public final static String connectionLostText;
	
	public final static String offText;
	public final static String loadingText;
	public final static String soundPromptText;
	public final static String pressKeyText;
	public final static String enterNameText;
	public final static String quitQuestion;
	public final static String helpText;
	public final static String setupHelpText;
	public final static String tooManyPlayersPrefix;
	public final static String tooManyPlayersSuffix;

	public final static String columnsLabel;
	public final static String rowsLabel;
	public final static String ruleLabel;
	public final static String boxesRuleText;
	public final static String areasRuleText;
	/**
	 * The block fills this with two entries that reuse boxesRuleText and areasRuleText, so index 0
	 * is the boxes rule and index 1 is the areas rule.
	 */
	public final static String[] ruleNames;
	public final static String strictLabel;
	public final static String linesLabel;

	/**
	 * The block fills this with four entries from positions 55 to 58.
	 */
	public final static String[] linesNames;
	public final static String holesLabel;
	/**
	 * The block fills this with four entries from positions 60 to 63.
	 */
	public final static String[] holesNames;
	public final static String styleInfo;

	public final static String minutesUnit;
	public final static String secondsUnit;
	public final static String statsBoxesLabel;
	public final static String statsAwardsLabel;
	public final static String statsRateLabel;
	public final static String noRateText;
	public final static String rankingsHeader;
	
	public final static String columnsInfo;
	public final static String rowsInfo;
	public final static String modeLabel;

	/**
	 * The block fills this with three entries from positions 68 to 70.
	 */
	public final static String[] modeNames;
	public final static String soundLabel;
	/**
	 * The block fills this with four entries from positions 72 to 75.
	 */
	public final static String[] soundLevelNames;
	public final static String nextTuneText;
	public final static String vibrationLabel;
	public final static String boxColoursLabel;
	public final static String animationLabel;
	public final static String showGridLabel;
	public final static String ruleInfo;
	public final static String strictInfo;
	public final static String holesInfo;
	public final static String linesInfo;
	public final static String modeInfo;
	public final static String soundInfo;
	public final static String vibrationInfo;
	public final static String boxColoursInfo;
	public final static String animationInfo;
	public final static String showGridInfo;
	public final static String statsGamesLabel;
	public final static String statsDistanceLabel;
	public final static String smallDistanceUnit;
	public final static String largeDistanceUnit;
	public final static String statsCountLabel;
	public final static String countUnit;

	public final static String turnTitle;
	public final static String turnTitleAlt;
	public final static String resultsAction;
	public final static String currentPlayerLabel;
	public final static String soloTurnStatus;
	public final static String turnStatusSuffix;
	public final static String remoteWaitStatus;
	public final static String waitStatusPrefix;
	public final static String gameOverMessage;
	public final static String gameOverAction;
	public final static String remoteGameOverTitle;
	public final static String remoteGameOverAction;

	public final static String milestoneMessage;
	public final static String winnersHeader;
	public final static String hoursUnit;
	public final static String waitStatusSuffix;
	public final static String waitTurnText;
	public final static String gameOverTitle;
	public final static String resultsTitle;

	public final static String reconnectFailedSuffix;
	public final static String sendingQuitText;
	public final static String gameEndedText;
	public final static String quitRequestText;
	public final static String inquiryText;
	public final static String refreshText;
	public final static String searchingServiceText;
	public final static String bluetoothErrorText;
	public final static String serverFailedText;
	public final static String waitingListTitle;

	public final static String waitingForPlayer;
	public final static String playersMissingText;
	public final static String reconnectingPrefix;
	public final static String reconnectingSuffix;
	public final static String reconnectedText;
	public final static String reconnectFailedPrefix;
	public final static String noServerText;
	public final static String clientFailedText;
	public final static String joinQuestionText;
	public final static String connectingText;
	public final static String joinFailedText;
	public final static String nameSentText;
	public final static String bluetoothNeededText;
	public final static String hostFailedText;
	public final static String bluetoothOffText;
	public final static String connectionClosedText;
	
	/**
	 * menuItemTexts is not final, so the array and its entries can be replaced after initialization.
	 */
	public static String[] menuItemTexts;
	static {
		
	    // Indices are positions in the resource. The highest used is 152, so the table needs at
	    // least 153 entries. Fewer entries, or a null table, fails class initialization with
	    // ExceptionInInitializerError.
	    statsTimeLabel = strings[94];
	    playText = strings[0];
	    bluetoothText = strings[1];
	    statisticsText = strings[2];
	    optionsText = strings[3];
	    helpMenuText = strings[4];
	    exitText = strings[5];
	    startText = strings[6];
	    nextText = strings[7];
	    quitGameText = strings[8];
	    boardLabel = strings[9];
	    trianglesText = strings[10];
	    squaresText = strings[11];
	    hexagonsText = strings[12];
	    backText = strings[13];
	    setupHelpMenuText = strings[14];
	    cpuEasyText = strings[15];
	    // Positions 16 to 18 are not bound to their own constants. They are used only inside
	    // playerTypeNames.
	    emptyText = strings[19];
	    names = new String[] {
	        strings[20],
	        strings[21],
	        strings[22],
	        strings[23], 
	    };
	    // Order is positional: emptyText fills slots 3 and 4, and strings[18] comes last.
	    playerTypeNames = new String[] {
	        cpuEasyText,
	        strings[16],
	        strings[17],
	        emptyText,
	        emptyText, 
	        strings[18],
	    };
	    okText = strings[24];
	    cancelText = strings[25];
	    placeholderText = strings[26];
	    // Both are the same string as placeholderText. menuItemTexts uses each in its own run of
	    // entries.
	    knownDeviceText = placeholderText;
	    foundDeviceText = placeholderText;
	    yesText = strings[27];
	    knownDevicesLabel = strings[28];
	    noText = strings[29];
	    searchText = strings[30];
	    selectText = strings[31];
	    // No constant in this block reads position 32. Of the entries between selectText at 31 and
	    // editText at 34, only 33 is used, bound a few lines below as changeText.
	    editText = strings[34];
	    
	    deleteText = strings[35];
	    menuText = strings[36];
	    
	    // The assignments are grouped by topic rather than by resource position, so position 129
	    // is bound here, between entries from the 30s.
	    clientJoinedText = strings[129];
	    changeText = strings[33];
	    onText = strings[37];
	    connectionLostText = strings[130];
	    offText = strings[38];
	    loadingText = strings[39];
	    soundPromptText = strings[40];
	    pressKeyText = strings[41];
	    enterNameText = strings[42];
	    
	    quitQuestion = strings[43];
	    helpText = strings[44];
	    setupHelpText = strings[45];
	    tooManyPlayersPrefix = strings[46];
	    tooManyPlayersSuffix = strings[47];
	    columnsLabel = strings[48];
	    rowsLabel = strings[49];
	    
	    ruleLabel = strings[50];
	    boxesRuleText = strings[51];
	    areasRuleText = strings[52];
	    // The array holds the same references as the two constants, not separate strings.
	    ruleNames = new String[] {
	        boxesRuleText,
	        areasRuleText,
	    };
	    strictLabel = strings[53];
	    linesLabel = strings[54];
	    linesNames = new String[] {
	        strings[55],
	        strings[56],
	        strings[57],
	        strings[58],
	    };
	    holesLabel = strings[59];
	    holesNames = new String[] {
	        strings[60],
	        strings[61],
	        strings[62],
	        strings[63],
	    };
	    styleInfo = strings[64];
	    
	    // The statistics units and labels take positions 94 to 101. statsTimeLabel at 94 is bound
	    // at the top of the block and hoursUnit at 95 further down.
	    minutesUnit = strings[96];
	    secondsUnit = strings[97];
	    statsBoxesLabel = strings[98];
	    statsAwardsLabel = strings[99];
	    statsRateLabel = strings[100];
	    noRateText = strings[101];
	    rankingsHeader = strings[121];
	    
	    columnsInfo = strings[65];
	    rowsInfo = strings[66];
	    modeLabel = strings[67];
	    
	    modeNames = new String[] {
	        strings[68],
	        strings[69],
	        strings[70],
	    };
	    soundLabel = strings[71];
	    soundLevelNames = new String[] {
	        strings[72],
	        strings[73],
	        strings[74],
	        strings[75],
	    };
	    // Positions 113 and 114 belong to this options group, even though their neighbours 112 and
	    // 115 are bound as game-over texts.
	    nextTuneText = strings[113];
	    vibrationLabel = strings[131];
	    boxColoursLabel = strings[76];
	    animationLabel = strings[77];
	    showGridLabel = strings[114];
	    ruleInfo = strings[78];
	    strictInfo = strings[79];
	    holesInfo = strings[80];
	    linesInfo = strings[81];
	    modeInfo = strings[82];
	    soundInfo = strings[83];
	    vibrationInfo = strings[84];
	    boxColoursInfo = strings[85];
	    animationInfo = strings[86];
	    showGridInfo = strings[87];
	    statsGamesLabel = strings[88];
	    statsDistanceLabel = strings[89];
	    smallDistanceUnit = strings[90];
	    largeDistanceUnit = strings[91];
	    statsCountLabel = strings[92];
	    countUnit = strings[93];
	    
	    turnTitle = strings[102];
	    turnTitleAlt = strings[103];
	    resultsAction = strings[104];
	    currentPlayerLabel = strings[105];
	    soloTurnStatus = strings[106];
	    turnStatusSuffix = strings[107];
	    remoteWaitStatus = strings[108];
	    waitStatusPrefix = strings[109];
	    gameOverMessage = strings[115];
	    gameOverAction = strings[116];
	    remoteGameOverTitle = strings[117];
	    remoteGameOverAction = strings[118];
	    
	    milestoneMessage = strings[119];
	    winnersHeader = strings[120];
	    hoursUnit = strings[95];
	    waitStatusSuffix = strings[110];
	    waitTurnText = strings[111];
	    gameOverTitle = strings[112];
	    resultsTitle = strings[122];
	    
	    reconnectFailedSuffix = strings[136];
	    sendingQuitText = strings[137];
	    gameEndedText = strings[138];
	    quitRequestText = strings[139];
	    inquiryText = strings[140];
	    refreshText = strings[141];
	    searchingServiceText = strings[142];
	    
	    bluetoothErrorText = strings[123];
	    serverFailedText = strings[124];
	    waitingListTitle = strings[125];
	    
	    // Position 126 is skipped. No constant here reads it, so waitingListTitle takes 125 and
	    // waitingForPlayer takes 127.
	    waitingForPlayer = strings[127];
	    
	    
	    playersMissingText = strings[128];
	    reconnectingPrefix = strings[132];
	    reconnectingSuffix = strings[133];
	    reconnectedText = strings[134];
	    reconnectFailedPrefix = strings[135];
	    noServerText = strings[143];
	    clientFailedText = strings[144];
	    joinQuestionText = strings[145];
	    connectingText = strings[146];
	    joinFailedText = strings[147];
	    nameSentText = strings[148];
	    bluetoothNeededText = strings[149];
	    hostFailedText = strings[150];
	    bluetoothOffText = strings[151];
	    connectionClosedText = strings[152];
	    // Each label is boardLabel followed by one of three suffixes. menuItemTexts indexes this array
	    // with DotsAndBoxesCanvas.styleIndex, so that value must be 0 to 2.
	    styleNames = new String[] {
	        boardLabel + trianglesText,
	        boardLabel + squaresText,
	        boardLabel + hexagonsText,
	    };
	    
	    // This array holds 48 entries whose positions act as menu item ids, so code indexing it
	    // depends on this exact order and count. Entry 5 is the style label chosen from
	    // DotsAndBoxesCanvas.styleIndex at the moment this class initializes, so it does not
	    // follow later changes to styleIndex unless that slot is reassigned. Reading that field
	    // also triggers initialization of DotsAndBoxesCanvas if it has not already run.
	    menuItemTexts = new String[] {
      		playText,
      		bluetoothText,
      		statisticsText,
      		nextText,
      		cpuEasyText,
      		styleNames[DotsAndBoxesCanvas.styleIndex],
      		emptyText,
      		emptyText,
      		emptyText,
      		emptyText,
      		okText,
      		searchText,
      		selectText,
      		knownDeviceText,
      		knownDeviceText,
      		knownDeviceText,
      		knownDeviceText,
      		knownDeviceText,
      		foundDeviceText,
      		foundDeviceText,
      		foundDeviceText,
      		foundDeviceText,
      		foundDeviceText,
      		cancelText,
      		yesText,
      		knownDevicesLabel,
      		noText,
      		searchText,
      		selectText,
      		quitGameText,
      		startText,
      		ruleLabel,
      		linesLabel,
      		holesLabel,
      		setupHelpMenuText,
      		optionsText,
      		helpMenuText,
      		modeLabel,
      		soundLabel,
      		boxColoursLabel,
      		animationLabel,
      		columnsLabel,
      		rowsLabel,
      		strictLabel,
      		waitStatusSuffix,
      		nextTuneText,
      		showGridLabel,
      		vibrationLabel,
      	};
	  	
	}
	/**
	 * Expects a resource laid out as a signed 16-bit count followed by that many strings, each
	 * encoded as DataInputStream.readUTF expects. Every exception is swallowed, so callers learn
	 * of a failure only through a null result or null entries.
	 */
	public static final String[] loadStrings(String filename) {
    	String[] _strings = null;
        try {
            // The leading slash makes Class.getResourceAsStream resolve the name from the root of
            // the class path. If the resource is absent, the stream is null and the first read
            // below throws, which the catch turns into a null return.
            DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(filename));
            
            // readShort is signed, so a count above 32767 comes back negative. The array creation
            // then throws NegativeArraySizeException, the catch absorbs it, and the method returns
            // null.
            int length = dis.readShort();
            
            // The array is assigned before any string is read. If reading fails partway, the
            // caller still gets this array, with nulls in every slot after the last string read
            // successfully.
            _strings = new String[length];
            
            for(int i = 0; i < length; i++) {
                _strings[i] = dis.readUTF(); 
            }
            dis.close();
        } catch(Exception e) {
        } 
        // For example, if the resource declares 153 strings but ends after 100, positions 100 to
        // 152 come back null. The static block then binds those constants to null instead of
        // failing.
        return _strings;
    } 
}
