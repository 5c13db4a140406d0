/*
 * Adds read and write flags to a breakpoint over an address range, leaving the range, enabled,
 * suspend, condition and message to Breakpoint. newInstance rebuilds the watchpoint for new
 * address strings with the same settings, and toString writes all of them as key=value pairs.
 */
package platform.debugger;

import expressions.ParseException;
import expressions.UnknownVariableException;

/**
 * A breakpoint on reads or writes of the memory in its range instead of on executing it.
 */
class Watchpoint extends Breakpoint
{
	private final boolean	read;
	private final boolean	write;

	/**
	 * Stops on writes only.
	 */
	public Watchpoint(String aAddressString, String bAddressString, ExpressionEvaluator evaluator) throws ParseException, UnknownVariableException
	{
		// Enabled and suspending, with no condition and no message.
		this(aAddressString, bAddressString, evaluator, true, true, false, true, null, null);
	}

	public Watchpoint(String aAddressString, String bAddressString, ExpressionEvaluator evaluator, boolean isEnabled, boolean suspendExecution, boolean onRead, boolean onWrite, String aCondition,
			String aMessage) throws ParseException, UnknownVariableException
	{
		super(aAddressString, bAddressString, evaluator, isEnabled, suspendExecution, aCondition, aMessage);
		read = onRead;
		write = onWrite;
	}

	public boolean isRead()
	{
		return read;
	}

	public boolean isWrite()
	{
		return write;
	}

	@Override
	public Breakpoint newInstance(String aAddressString, String bAddressString, ExpressionEvaluator evaluator)
	{
		try
		{
			return new Watchpoint(aAddressString, bAddressString, evaluator, isEnabled(), isSuspend(), isRead(), isWrite(), getCondition(), getMessage());
		}
		catch (Exception e)
		{
			// Any exception here, including a parse failure of the new addresses, yields an
			// InvalidBreakpoint that keeps these settings and the exception.
			return InvalidBreakpoint.create(aAddressString, bAddressString, isEnabled(), isSuspend(), getCondition(), getMessage(), null, e);
		}
	}

	@Override
	public String toString()
	{
		return String.format("type=watchpoint address=%s end=%s enabled=%b suspend=%b read=%b write=%b condition=%s message=%s", escape(getAddressString()), escape(getEndString()), isEnabled(),
				isSuspend(), isRead(), isWrite(), escape(getCondition()), escape(getMessage()));
	}
}
