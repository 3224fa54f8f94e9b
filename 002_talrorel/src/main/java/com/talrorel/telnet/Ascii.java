package com.talrorel.telnet;

import com.talrorel.CodePage;
import com.talrorel.util.TalrorelException;

/**
 * ASCII code page with no overrides; all decoding is inherited from CodePage.
 */
public final class Ascii extends CodePage
{
	Ascii() throws TalrorelException
	{
		super("ASCII");
	}
}
