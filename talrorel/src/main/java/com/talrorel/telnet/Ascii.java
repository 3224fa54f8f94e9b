package com.talrorel.telnet;

import com.talrorel.CharacterSet;
import com.talrorel.util.TalrorelException;

/**
 * ASCII code page with no overrides; all decoding is inherited from CharacterSet.
 */
public final class Ascii extends CharacterSet
{
	Ascii() throws TalrorelException
	{
		super("ASCII");
	}
}
