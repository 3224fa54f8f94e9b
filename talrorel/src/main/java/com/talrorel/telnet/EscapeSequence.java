/*
 * Holds one shared instance of each terminal control handler in a registry keyed by that handler's
 * toString() text. The static block fills the registry once, and lookup() hands callers the
 * instance for a key. Each execute() acts on the TerminalScreen passed in, reading the numeric
 * parameters that earlier Parameter and Increment calls gathered through appendParam and
 * nextParam. Skip, Parameter and Increment return false because they only gather or skip
 * characters. Every other handler returns true after it changes the screen, the cursor or the
 * modes, or sends a reply.
 */
package com.talrorel.telnet;

import com.talrorel.util.TalrorelException;

import java.util.HashMap;

abstract class EscapeSequence
{
	/**
	 * Only the static block below writes to this map; after class initialization it is only read
	 * through lookup().
	 */
	private static HashMap<String, EscapeSequence> registry = new HashMap<>();
	
	static
	{
		EscapeSequence es;
		
		es = new WriteReceived();										// Empty key: write received data
		// The key is whatever toString() returns, so if two handlers shared a key, the later put
		// would silently replace the earlier one.
		registry.put(es.toString(), es);
		
		es = new Nop();													// Null key: no operation
		// HashMap accepts a null key, so lookup(null) returns this Nop instead of null.
		registry.put(es.toString(), es);
		
		es = new Skip();												// Characters that are skipped
		registry.put(es.toString(), es);
		
		es = new Parameter();											// Numeric parameter characters
		registry.put(es.toString(), es);
		
		es = new Increment();											// Increment item in parameter list
		registry.put(es.toString(), es);
		
		es = new CursorPosition();										// Cursor positioning: ESC[line;columnH|f
		registry.put(es.toString(), es);
		
		es = new CursorColumn();										// Cursor column/line absolute: ESC[#G(column)|d(line)
		registry.put(es.toString(), es);
		
		es = new CursorMove();											// Cursor movement: ESC[A(line up)|B(line down)|C(col right)|D(col left)
		registry.put(es.toString(), es);
		
		es = new Index();												// Line moves: ESCD|E|M(index, next line, reverse index)
		registry.put(es.toString(), es);
		
		es = new CarriageReturn();										// Carriage return
		registry.put(es.toString(), es);
		
		es = new LineFeed();											// Line feed or newline
		registry.put(es.toString(), es);
		
		es = new Backspace();											// Backspace
		registry.put(es.toString(), es);
		
		es = new ShiftInOut();											// Shift in/out
		registry.put(es.toString(), es);
		
		es = new Enq();													// Enquiry: send answerback
		registry.put(es.toString(), es);
		
		es = new Bell();												// ASCII: bell
		registry.put(es.toString(), es);
		
		es = new KeypadMode();											// ESC=|> (set keypad mode)
		registry.put(es.toString(), es);
		
		es = new GraphicRendition();									// ESC[m (graphic rendition)
		registry.put(es.toString(), es);
		
		es = new LedStatus();											// ESC[q (set LED status)
		registry.put(es.toString(), es);
		
		es = new PrivateMode();											// ESC[?l|h (reset/set mode: 1, 3, 6, 7, 20)
		registry.put(es.toString(), es);
		
		es = new ResetTerminal();										// ESCc|[y (reset terminal)
		registry.put(es.toString(), es);
		
		es = new EraseDisplay();										// Erase display: ESC[J
		registry.put(es.toString(), es);
		
		es = new EraseLine();											// Erase line: ESC[K
		registry.put(es.toString(), es);
		
		es = new CharsetG0();											// ESC(A|B|0 (select G0 character set)
		registry.put(es.toString(), es);
		
		es = new CharsetG1();											// ESC)A|B|0 (select G1 character set)
		registry.put(es.toString(), es);
		
		es = new SaveCursor();											// ESC7|8|[s|u (save/restore cursor)
		registry.put(es.toString(), es);
		
		es = new DeviceStatus();										// ESCZ|[c|n: device attributes, device status, cursor report
		registry.put(es.toString(), es);
		
		es = new ScrollRegion();										// ESC[r (set scrolling region)
		registry.put(es.toString(), es);
		
		es = new TabSet();												// ESCH(tab stop)
		registry.put(es.toString(), es);
		
		es = new TabClear();											// ESC[g(0|3g) (clear tab stop(s))
		registry.put(es.toString(), es);
		
		es = new HorizontalTab();										// HT(tab character)
		registry.put(es.toString(), es);
		
		es = new DebugMarker();											// HERE=character (debug log)
		registry.put(es.toString(), es);
	}
	
	/**
	 * Being private, this constructor lets only the nested classes below extend EscapeSequence, so
	 * the registry holds every handler there is.
	 */
	private EscapeSequence()
	{
	}
	
	/**
	 * Returns null for a key with no handler; the empty string and null are both real keys.
	 */
	static EscapeSequence lookup(String key)
	{
		return registry.get(key);
	}
	
	/**
	 * Handles character b of the current sequence. Skip, Parameter and Increment return false;
	 * every other handler returns true.
	 */
	abstract boolean execute(TerminalScreen ts, char b) throws TalrorelException;
	/**
	 * The returned text is the registry key, so it must stay fixed and differ from every other
	 * handler's key.
	 */
	public abstract String toString();
	
	private static final class WriteReceived extends EscapeSequence
	{
		private WriteReceived()
		{
		}
		
		boolean execute(TerminalScreen ts, char b) throws TalrorelException
		{
			ts.writeReceived();
			return true;
		}
		
		public String toString()
		{
			return "";
		}
	}
	
	private static final class Nop extends EscapeSequence
	{
		private Nop()
		{
		}
		
		boolean execute(TerminalScreen ts, char b) throws TalrorelException
		{
			return true;
		}
		
		public String toString()
		{
			return null;
		}
	}
	
	private static final class Increment extends EscapeSequence
	{
		private Increment()
		{
		}
		
		/**
		 * Closes the current parameter so that later digits go to the next one; in "5;10" the ';'
		 * moves the digits 1 and 0 into parameter 1.
		 */
		boolean execute(TerminalScreen ts, char b) throws TalrorelException
		{
			ts.nextParam();
			return false;
		}
		
		public String toString()
		{
			return "INCREMENT";
		}
	}
	
	private static final class CursorPosition extends EscapeSequence
	{
		private CursorPosition()
		{
		}
		
		boolean execute(TerminalScreen ts, char b) throws TalrorelException
		{
			// Parameters are 1-based and the screen is 0-based, so ESC[5;10H calls
			// setCursorPosition(4, 9).
			ts.setCursorPosition(ts.getParam(0, 1) - 1, ts.getParam(1, 1) - 1);
			return true;
		}
		
		public String toString()
		{
			return "ESC[H|f";
		}
	}
	
	private static final class CursorColumn extends EscapeSequence
	{
		private CursorColumn()
		{
		}
		
		boolean execute(TerminalScreen ts, char b) throws TalrorelException
		{
			switch (b)
			{
			case 'G': /* column position absolute */
				// The cursor index is linear, row * columns + column. With 80 columns, index 165
				// is row 2, column 5. Only the column is replaced here; the parameter is 1-based
				// like ESC[H, so ESC[5G lands on column 4.
				ts.setCursorPosition(ts.getCursorIndex() / ts.getColumns(), ts.getParam(0, 1) - 1);
				break;
				
			case 'd': /* line position absolute */
				// Keeps the current column and replaces the row. With 80 columns at index 165,
				// ESC[3d moves to row 2, column 5.
				ts.setCursorPosition(ts.getParam(0, 1) - 1, ts.getCursorIndex() % ts.getColumns());
				break;
			}
			
			return true;
		}
		
		public String toString()
		{
			return "ESC[#G|d";
		}
	}
	
	private static final class CursorMove extends EscapeSequence
	{
		private CursorMove()
		{
		}
		
		boolean execute(TerminalScreen ts, char b) throws TalrorelException
		{
			switch (b)
			{
			case 'A': /* cursor move up */
				// The count comes from parameter 0 and the sign picks the direction, so ESC[3A
				// passes -3 rows and ESC[2C passes +2 columns.
				ts.moveCursor(-ts.getParam(0, 1), 0, false);
				break;
				
			case 'B': /* cursor move down */
				ts.moveCursor(+ts.getParam(0, 1), 0, false);
				break;
				
			case 'C': /* cursor move right */
				ts.moveCursor(0, +ts.getParam(0, 1), false);
				break;
				
			case 'D': /* cursor move left */
				ts.moveCursor(0, -ts.getParam(0, 1), false);
				break;
			}
			
			return true;
		}
		
		public String toString()
		{
			return "ESC[A|B|C|D";
		}
	}
	
	private static final class Index extends EscapeSequence
	{
		private Index()
		{
		}
		
		boolean execute(TerminalScreen ts, char b) throws TalrorelException
		{
			switch (b)
			{
			case 'D': /* index */
			// Each non-letter case shares the branch of the letter above it, so both forms move
			// the cursor in the same way.
			case (char) 0x84:
				ts.moveCursor(+1, 0, true);
				break;
				
			case 'E': /* next line */
			case (char) 0x85:
				// The column delta cancels the current column, so the cursor lands on column 0 of
				// the next row; at index 165 with 80 columns the delta is -5.
				ts.moveCursor(+1, -(ts.getCursorIndex() % ts.getColumns()), true);
				break;
				
			case 'M': /* reverse index */
			case (char) 0x8D:
				ts.moveCursor(-1, 0, true);
				break;
			}
			
			return true;
		}
		
		public String toString()
		{
			return "ESCD|E|M";
		}
	}
	
	private static final class CarriageReturn extends EscapeSequence
	{
		private CarriageReturn()
		{
		}
		
		boolean execute(TerminalScreen ts, char b) throws TalrorelException
		{
			// Keeps the row from the linear index and sets column 0; index 165 with 80 columns
			// gives setCursorPosition(2, 0).
			ts.setCursorPosition(ts.getCursorIndex() / ts.getColumns(), 0);
			return true;
		}
		
		public String toString()
		{
			return "CR";
		}
	}
	
	private static final class LineFeed extends EscapeSequence
	{
		private LineFeed()
		{
		}
		
		boolean execute(TerminalScreen ts, char b) throws TalrorelException
		{
			// In newline mode the cursor moves down one row. Otherwise the column delta equals the
			// screen width, for example +80.
			if (ts.isNewlineMode())
			{
				ts.moveCursor(+1, 0, true);
			}
			else
			{
				ts.moveCursor(0, +ts.getColumns(), true);
			}
			
			return true;
		}
		
		public String toString()
		{
			return "LF";
		}
	}
	
	private static final class Backspace extends EscapeSequence
	{
		private Backspace()
		{
		}
		
		boolean execute(TerminalScreen ts, char b) throws TalrorelException
		{
			// At column 0 the cursor stays put, so a backspace never moves onto the previous row.
			if (ts.getCursorIndex() % ts.getColumns() > 0)
			{
				ts.moveCursor(0, -1, false);
			}
			
			return true;
		}
		
		public String toString()
		{
			return "BS";
		}
	}
	
	private static final class ShiftInOut extends EscapeSequence
	{
		private ShiftInOut()
		{
		}
		
		boolean execute(TerminalScreen ts, char b) throws TalrorelException
		{
			// One control byte selects codepage slot 0 and the other slot 1, the same two slots
			// that CharsetG0 and CharsetG1 fill.
			switch (b)
			{
			case (char) 0x0F:
				ts.selectCodepage(0);
				break;
				
			case (char) 0x0E:
				ts.selectCodepage(1);
				break;
			}
			
			return true;
		}
		
		public String toString()
		{
			return "SI|SO";
		}
	}
	
	private static final class Skip extends EscapeSequence
	{
		private Skip()
		{
		}
		
		boolean execute(TerminalScreen ts, char b) throws TalrorelException
		{
			return false;
		}
		
		public String toString()
		{
			return "SKIP";
		}
	}
	
	private static final class Parameter extends EscapeSequence
	{
		private Parameter()
		{
		}
		
		boolean execute(TerminalScreen ts, char b) throws TalrorelException
		{
			// Adds one parameter character to the current parameter and returns false.
			ts.appendParam(b);
			return false;
		}
		
		public String toString()
		{
			return "NUMBER";
		}
	}
	
	private static final class EraseLine extends EscapeSequence
	{
		private EraseLine()
		{
		}
		
		boolean execute(TerminalScreen ts, char b) throws TalrorelException
		{
			int columns = ts.getColumns();
			int position = ts.getCursorIndex();
			// Row of the cursor. With 80 columns at index 165 the row is 2, so the cases clear
			// (165, 240), (160, 165) or (160, 240).
			int line = position / columns;
			
			switch (ts.getParam(0, 0))
			{
			case 0: /* toward end of line */
				ts.clearScreenRange(position, (line + 1) * columns);
				break;
				
			case 1: /* toward column 0 */
				ts.clearScreenRange(line * columns, position);
				break;
				
			case 2: /* entire line */
				ts.clearScreenRange(line * columns, (line + 1) * columns);
				break;
			}
			
			// Runs for every parameter value, even when no case matched and nothing was cleared.
			ts.clearMarks(0);
			
			return true;
		}
		
		public String toString()
		{
			return "ESC[K";
		}
	}
	
	private static final class EraseDisplay extends EscapeSequence
	{
		private EraseDisplay()
		{
		}
		
		boolean execute(TerminalScreen ts, char b) throws TalrorelException
		{
			int columns = ts.getColumns();
			int rows = ts.getScreenRows();
			// Cell count of the whole screen, 1920 for 80 columns by 24 rows. Case 0 at index 165
			// then clears (165, 1920).
			int size = columns * rows;
			int position = ts.getCursorIndex();
			
			switch (ts.getParam(0, 0))
			{
			case 0: /* to bottom-right (end) */
				ts.clearScreenRange(position, size);
				break;
				
			case 1: /* to top-left (home) */
				ts.clearScreenRange(0, position);
				break;
				
			case 2: /* entire screen */
				ts.clearScreenRange(0, size);
				break;
			}
			
			ts.clearMarks(0);
			
			return true;
		}
		
		public String toString()
		{
			return "ESC[J";
		}
	}
	
	private static final class Bell extends EscapeSequence
	{
		private Bell()
		{
		}
		
		boolean execute(TerminalScreen ts, char b) throws TalrorelException
		{
			// The bell calls incrementCounters and nothing else.
			ts.incrementCounters();
			return true;
		}
		
		public String toString()
		{
			return "BEL";
		}
	}
	
	private static final class CharsetG0 extends EscapeSequence
	{
		private CharsetG0()
		{
		}
		
		boolean execute(TerminalScreen ts, char b) throws TalrorelException
		{
			// The first argument of setCodepage is the slot (0 for G0). 'B' picks codepage 0, 'A'
			// picks 1 and '0' picks 2. Any other character leaves the slot as it is.
			switch (b)
			{
			case 'A':
				ts.setCodepage(0, 1);
				break;
				
			case 'B':
				ts.setCodepage(0, 0);
				break;
				
			case '0':
				ts.setCodepage(0, 2);
				break;
			}
			
			return true;
		}
		
		public String toString()
		{
			return "ESC(A|B|0";
		}
	}
	
	private static final class CharsetG1 extends EscapeSequence
	{
		private CharsetG1()
		{
		}
		
		boolean execute(TerminalScreen ts, char b) throws TalrorelException
		{
			switch (b)
			{
			case 'A':
				ts.setCodepage(1, 1);
				break;
				
			case 'B':
				ts.setCodepage(1, 0);
				break;
				
			case '0':
				ts.setCodepage(1, 2);
				break;
			}
			
			return true;
		}
		
		public String toString()
		{
			return "ESC)A|B|0";
		}
	}
	
	private static final class SaveCursor extends EscapeSequence
	{
		private SaveCursor()
		{
		}
		
		boolean execute(TerminalScreen ts, char b) throws TalrorelException
		{
			switch (b)
			{
			// The ESC7 and ESC8 forms pass true, and the bracketed s and u forms pass false, to
			// both saveCursor and restoreCursor.
			case '7':
				ts.saveCursor(true);
				break;
				
			case '8':
				ts.restoreCursor(true);
				break;
				
			case 's':
				ts.saveCursor(false);
				break;
				
			case 'u':
				ts.restoreCursor(false);
				break;
			}
			
			return true;
		}
		
		public String toString()
		{
			return "ESC7|8|[s|u";
		}
	}
	
	private static final class ResetTerminal extends EscapeSequence
	{
		private ResetTerminal()
		{
		}
		
		boolean execute(TerminalScreen ts, char b) throws TalrorelException
		{
			ts.reset();
			return true;
		}
		
		public String toString()
		{
			return "ESCc|[y";
		}
	}
	
	private static final class Enq extends EscapeSequence
	{
		private Enq()
		{
		}
		
		boolean execute(TerminalScreen ts, char c) throws TalrorelException
		{
			ts.sendAnswerback();
			return true;
		}
		
		public String toString()
		{
			return "ENQ";
		}
	}
	
	private static final class DeviceStatus extends EscapeSequence
	{
		private DeviceStatus()
		{
		}
		
		boolean execute(TerminalScreen ts, char c) throws TalrorelException
		{
			// Parameter 0 is read with 0 as its second argument, so ESCZ and ESC[c send device
			// attributes, ESC[5n sends the status report and ESC[6n sends the cursor report; any
			// other value sends nothing.
			switch (ts.getParam(0, 0))
			{
			case 0: /* device attributes */
				ts.sendDeviceAttributes();
				break;
				
			case 5: /* device status */
				ts.sendStatusReport();
				break;
				
			case 6: /* cursor report */
				ts.sendCursorReport();
				break;
			}
			
			return true;
		}
		
		public String toString()
		{
			return "ESCZ|[c|n";
		}
	}
	
	private static final class DebugMarker extends EscapeSequence
	{
		private DebugMarker()
		{
		}
		
		boolean execute(TerminalScreen ts, char c) throws TalrorelException
		{
			ts.logText("HERE=" + c);
			return true;
		}
		
		public String toString()
		{
			return "HERE";
		}
	}
	
	private static final class TabSet extends EscapeSequence
	{
		private TabSet()
		{
		}
		
		boolean execute(TerminalScreen ts, char c) throws TalrorelException
		{
			ts.setTabStop(true);
			return true;
		}
		
		public String toString()
		{
			return "ESCH";
		}
	}
	
	private static final class HorizontalTab extends EscapeSequence
	{
		private HorizontalTab()
		{
		}
		
		boolean execute(TerminalScreen ts, char c) throws TalrorelException
		{
			ts.nextTabStop();
			return true;
		}
		
		public String toString()
		{
			return "HT";
		}
	}
	
	private static final class TabClear extends EscapeSequence
	{
		private TabClear()
		{
		}
		
		boolean execute(TerminalScreen ts, char c) throws TalrorelException
		{
			switch (ts.getParam(0, 0))
			{
			// 3 clears every tab stop and 0 calls setTabStop(false), the reverse of TabSet; other
			// values do nothing.
			case 3: /* remove all tab stops */
				ts.clearTabStops();
				break;
				
			case 0: /* remove individual tab stop */
				ts.setTabStop(false);
				break;
			}
			
			return true;
		}
		
		public String toString()
		{
			return "ESC[g";
		}
	}
	
	private static final class PrivateMode extends EscapeSequence
	{
		private PrivateMode()
		{
		}
		
		boolean execute(TerminalScreen ts, char c) throws TalrorelException
		{
			// Only parameter 0 is examined, so ESC[?1;7h applies mode 1 and ignores 7. For every
			// mode, 'h' sets and 'l' resets.
			switch (ts.getParam(0, 1))
			{
			case 1: /* DECCKM: standard/application arrows */
				// Standard arrows are on for 'l' (reset) and application arrows for 'h'.
				ts.setStandardArrows(c == 'l');
				break;
				
			case 3: /* DECCOLM: 80/132 columns */
				// Any final character other than 'h' gives 80 columns.
				ts.setColumns(c == 'h' ? 132 : 80);
				break;
				
			case 6: /* DECOM: origin mode */
				ts.setOriginMode(c == 'h');
				break;
				
			case 7: /* DECAWM: autowrap */
				ts.setAutowrap(c == 'h');
				break;
				
			case 20: /* line feed/newline mode */
				ts.setNewlineMode(c == 'h');
				break;
			}
			
			return true;
		}
		
		public String toString()
		{
			return "ESC[?l|h";
		}
	}
	
	private static final class GraphicRendition extends EscapeSequence
	{
		private GraphicRendition()
		{
		}
		
		boolean execute(TerminalScreen ts, char b) throws TalrorelException
		{
			// The loop runs to getParamIndex() inclusive, so ESC[1;4m calls markCells(1) and then
			// markCells(4), and a bare ESC[m makes one call with parameter 0 read with default 0.
			int index = ts.getParamIndex();
			
			for (int i = 0; i <= index; i++)
			{
				int val = ts.getParam(i, 0); /* attribute code */
				ts.markCells(val);
			}
			
			return true;
		}
		
		public String toString()
		{
			return "ESC[m";
		}
	}
	
	private static final class ScrollRegion extends EscapeSequence
	{
		private ScrollRegion()
		{
		}
		
		boolean execute(TerminalScreen ts, char c) throws TalrorelException
		{
			int top = ts.getParam(0, 1);
			// No 1 is subtracted here, unlike CursorPosition. ESC[5;20r calls setScrollRegion(5,
			// 20), and ESC[r becomes setScrollRegion(1, getScreenRows()) because a second value
			// that is missing or not positive is replaced.
			int rows = ts.getParam(1, 0);
			
			if (rows <= 0)
			{
				rows = ts.getScreenRows();
			}
			
			ts.setScrollRegion(top, rows);
			
			return true;
		}
		
		public String toString()
		{
			return "ESC[r";
		}
	}
	
	private static final class LedStatus extends EscapeSequence
	{
		private LedStatus()
		{
		}
		
		boolean execute(TerminalScreen ts, char c) throws TalrorelException
		{
			// Parameters are applied in order, so ESC[0;2q first turns LED indexes 0 to 3 off and
			// then turns index 1 on.
			int index = ts.getParamIndex();
			
			for (int i = 0; i <= index; i++)
			{
				int val = ts.getParam(i, 0);
				
				switch (val)
				{
				default:
					// LEDs 1 to 4 stand at indexes 0 to 3.
					ts.setLed(val - 1, true);
					break;
					
				case 0:
					for (int n = 0; n < 4; n++)
					{
						ts.setLed(n, false);
					}
					
					break;
				}
			}
			
			return true;
		}
		
		public String toString()
		{
			return "ESC[q";
		}
	}
	
	private static final class KeypadMode extends EscapeSequence
	{
		private KeypadMode()
		{
		}
		
		boolean execute(TerminalScreen ts, char c) throws TalrorelException
		{
			// '>' selects the standard keypad; '=' or any other character turns it off.
			ts.setStandardKeypad(c == '>');
			return true;
		}
		
		public String toString()
		{
			return "ESC=|>";
		}
	}
}
