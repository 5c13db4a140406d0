/*
 * Describes a breakpoint over the address range from address to end, with enabled and suspend
 * flags, an optional condition and a message. Address and end come either from already evaluated
 * numbers or by evaluating the text forms with an ExpressionEvaluator; the text forms are kept so
 * a breakpoint can be re-created or serialised. newInstance and moveBankToCondition produce
 * adjusted copies, and invalid input becomes an InvalidBreakpoint instead of an exception.
 * parseAttributes and toString convert to and from a space-separated key=value line, using escape
 * to protect spaces and equals signs.
 */
package platform.debugger;

import expressions.Expression;
import expressions.ParseException;
import expressions.UnknownVariableException;
import expressions.VariableProvider;

import java.util.HashMap;
import java.util.Map;

class Breakpoint
{
	private final String						addressString;

	private final int							address;
	private final String						endString;

	private final int							end;
	private final boolean					virtualAddress;

	private boolean								enabled;

	private boolean								suspend;
	private String								condition;
	private String								message;

	/**
	 * bAddress and bBank are the numeric start and end; when an evaluator is given, both are
	 * recomputed from aString and bString and the passed numbers are ignored.
	 */
	protected Breakpoint(String aString, int bAddress, String bString, int bBank, ExpressionEvaluator evaluator, boolean isEnabled, boolean suspendExecution, String aCondition,
			String aMessage) throws ParseException, UnknownVariableException
	{
		// A missing end evaluates to -1, so the Math.max below makes end equal to address and
		// gives a single-address breakpoint.
		if (bString == null || bString.isEmpty())
			bString = "-1";

		if (evaluator != null)
		{
			bAddress = evaluator.evaluate(aString);
			bBank = evaluator.evaluate(bString);
		}

		if (bAddress < 0)
			throw new IllegalArgumentException("An address must not be negative.");

		// Rejects Integer.MAX_VALUE itself as a start or end.
		if (Math.max(bAddress, bBank) >= Integer.MAX_VALUE)
			throw new IllegalArgumentException("End address must be less than 7FFFFFFF");

		address = bAddress & 0x7FFFFFFF;
		addressString = aString;
		// An address counts as virtual only when it came from an expression that contains ':' or
		// refers to variables.
		virtualAddress = evaluator != null && aString != null && (aString.contains(":") || evaluator.hasVariables(aString));
		// End is never below address, e.g. address 0x200 with end 0x100 gives end 0x200.
		end = Math.max(address, bBank);
		endString = bString;
		enabled = isEnabled;
		suspend = suspendExecution;
		condition = aCondition;
		message = aMessage;
	}

	protected Breakpoint(String aString, String bString, ExpressionEvaluator evaluator, boolean isEnabled, boolean suspendExecution, String aCondition, String aMessage)
			throws ParseException, UnknownVariableException
	{
		this(aString, 0, bString, 0, evaluator, isEnabled, suspendExecution, aCondition, aMessage);
	}

	public Breakpoint(String aAddressString, String bAddressString, ExpressionEvaluator debugger) throws ParseException, UnknownVariableException
	{
		this(aAddressString, bAddressString, debugger, true, true, null, null);
	}

	/**
	 * Re-evaluates new address texts while keeping this breakpoint's flags, condition and message;
	 * any failure yields an InvalidBreakpoint.
	 */
	public Breakpoint newInstance(String aAddressString, String bAddressString, ExpressionEvaluator evaluator)
	{
		Breakpoint breakpoint;
		try
		{
			breakpoint = new Breakpoint(aAddressString, bAddressString, evaluator, isEnabled(), isSuspend(), getCondition(), getMessage());
		}
		catch (Exception e)
		{
			breakpoint = InvalidBreakpoint.create(aAddressString, bAddressString, isEnabled(), isSuspend(), getCondition(), getMessage(), null, e);
		}
		return breakpoint;
	}

	/**
	 * Takes the numbers as given and keeps the old texts; with no evaluator the copy never reports
	 * a virtual address.
	 */
	public Breakpoint newInstance(int aAddress, int bAddress)
	{
		Breakpoint breakpoint;
		try
		{
			breakpoint = new Breakpoint(getAddressString(), aAddress, getEndString(), bAddress, null, isEnabled(), isSuspend(), getCondition(), getMessage());
		}
		catch (Exception e)
		{
			breakpoint = InvalidBreakpoint.create(addressString, endString, isEnabled(), isSuspend(), getCondition(), getMessage(), null, e);
		}
		return breakpoint;
	}

	/**
	 * Splits a virtual address into a bank-relative address and a "&source = bank" condition, e.g.
	 * bankSize 0x4000 and address 0x14010 give bank 5 and address 0x10.
	 */
	public Breakpoint moveBankToCondition(int bankSize)
	{
		if (!isVirtualAddress())
			throw new IllegalStateException("Cannot determine bank if address is not virtual");

		Breakpoint newBreakpoint;
		int bank = getAddress() / bankSize;
		// Addresses in bank 0 keep this object, so the condition below is changed on this
		// breakpoint itself, not on a copy.
		if (getAddress() < bankSize)
			newBreakpoint = this;
		else
			newBreakpoint = newInstance(getAddress() % bankSize, getEnd() % bankSize);

		String condition = getCondition();
		int bankConditionIndex = condition.indexOf("&source");
		if (bankConditionIndex >= 0)
		{
			// Finds the number after the first '=' following "&source", skipping whitespace, and
			// swaps in the computed bank only when it differs.
			int conditionBankIndex = condition.indexOf('=', bankConditionIndex) + 1;
			while (conditionBankIndex < condition.length() && condition.charAt(conditionBankIndex) <= ' ')
				conditionBankIndex++;
			int conditionBankEnd = conditionBankIndex;
			while (conditionBankEnd < condition.length() && Character.isDigit(condition.charAt(conditionBankEnd)))
				conditionBankEnd++;
			try
			{
				int conditionBank = Integer.parseInt(condition.substring(conditionBankIndex, conditionBankEnd));
				if (bank != conditionBank)
					newBreakpoint.setCondition(condition.substring(0, conditionBankIndex) + bank + condition.substring(conditionBankEnd));
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
		}
		else if (condition.isEmpty())
			newBreakpoint.setCondition("&source = " + bank);
		else
			newBreakpoint.setCondition("(" + condition + ") && &source = " + bank);

		return newBreakpoint;
	}

	// Getters for address and end address
	public int getAddress()
	{
		return address;
	}

	public String getAddressString()
	{
		return addressString;
	}

	public int getEnd()
	{
		return end;
	}

	public String getEndString()
	{
		return endString;
	}

	public boolean isVirtualAddress()
	{
		return virtualAddress;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isSuspend()
	{
		return suspend;
	}

	public void setSuspend(boolean suspend)
	{
		this.suspend = suspend;
	}

	/**
	 * Never returns null, so callers can test isEmpty or index into the result directly.
	 */
	public String getCondition()
	{
		if (condition == null)
			return "";
		return condition;
	}

	public void setCondition(String condition)
	{
		this.condition = condition;
	}

	public String getMessage()
	{
		if (message == null)
			return "";
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	/**
	 * This class has no action, parsed condition, signedness or variable provider; these return
	 * null or false here.
	 */
	public Action getAction()
	{
		return null;
	}

	public Expression getConditionExpression()
	{
		return null;
	}

	public boolean isConditionSigned()
	{
		return false;
	}

	public VariableProvider getVariables()
	{
		return null;
	}

	interface Action
	{
		void performAction();
	}

	/**
	 * Builds the type named by the "type" attribute, "instruction" or "watchpoint"; any other type
	 * returns null, and a construction failure returns an InvalidBreakpoint carrying the
	 * attributes.
	 */
	public static Breakpoint create(Map<String, String> attributes, ExpressionEvaluator evaluator)
	{
		String aAddressString, bAddressString;
		Breakpoint breakpoint = null;
		aAddressString = attributes.get("address");
		bAddressString = attributes.get("end");
		try
		{
			if ("instruction".equals(attributes.get("type")))
			{
				breakpoint = new Breakpoint(aAddressString, bAddressString, evaluator, Boolean.parseBoolean(attributes.get("enabled")), Boolean.parseBoolean(attributes.get("suspend")),
						attributes.get("condition"), attributes.get("message"));
			}
			else if ("watchpoint".equals(attributes.get("type")))
			{
				breakpoint = new Watchpoint(aAddressString, bAddressString, evaluator, Boolean.parseBoolean(attributes.get("enabled")), Boolean.parseBoolean(attributes.get("suspend")),
						Boolean.parseBoolean(attributes.get("read")), Boolean.parseBoolean(attributes.get("write")), attributes.get("condition"), attributes.get("message"));
			}
		}
		catch (Exception e)
		{
			breakpoint = InvalidBreakpoint.create(aAddressString, bAddressString, Boolean.parseBoolean(attributes.get("enabled")), Boolean.parseBoolean(attributes.get("suspend")),
					attributes.get("condition"), attributes.get("message"), attributes, e);
		}
		return breakpoint;
	}

	/**
	 * Splits on single spaces; tokens without exactly one '=' are dropped, and values are
	 * unescaped in reverse of escape.
	 */
	public static Map<String, String> parseAttributes(String string)
	{
		Map<String, String> attributes = new HashMap<String, String>();
		for (String key : string.split(" "))
		{
			String[] keyValue = key.split("=");
			if (keyValue.length == 2)
				attributes.put(keyValue[0], keyValue[1].replace("%20", " ").replace("%3d", "="));
		}
		return attributes;
	}

	protected static String escape(String string)
	{
		return string.replace(" ", "%20").replace("=", "%3d");
	}

	/**
	 * Produces a line that parseAttributes and create read back into an instruction breakpoint.
	 */
	@Override
	public String toString()
	{
		return String.format("type=instruction address=%s end=%s enabled=%b suspend=%b condition=%s message=%s", escape(getAddressString()), escape(getEndString()), isEnabled(), isSuspend(),
				escape(getCondition()), escape(getMessage()));
	}
}
