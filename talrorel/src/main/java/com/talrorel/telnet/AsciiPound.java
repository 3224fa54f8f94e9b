/*
 * Decodes bytes like the inherited ASCII code page, except that byte 0x40 is shown as a pound
 * sign.
 */
package com.talrorel.telnet;

import com.talrorel.CharacterSet;
import com.talrorel.util.TalrorelException;

public final class AsciiPound extends CharacterSet
{
	AsciiPound() throws TalrorelException
	{
		super("ASCII");
	}
	
	@Override
	public char toChar(byte b) throws TalrorelException
	{
		if (b == 0x40)
		{
			return '\u00A3'; // pound sign
		}
		
		return super.toChar(b);
	}
}
