package platform.debugger;

import expressions.ParseException;
import expressions.UnknownVariableException;

import java.util.Map;

/**
 * A breakpoint whose address could not be evaluated, for example because it names a label that no
 * longer exists. It never stops; it keeps what was entered, so it is listed and saved unchanged.
 */
class InvalidBreakpoint extends Breakpoint
{
	private final Map<String, String>	attributes;
	private final Exception					error;

	private InvalidBreakpoint(String aString, String bString, boolean isEnabled, boolean suspendExecution, String aCondition, String aMessage, Map<String, String> someAttributes,
			Exception anError) throws ParseException, UnknownVariableException
	{
		// The addresses are given as zeros and no evaluator is passed, so nothing is evaluated.
		super(aString, 0, bString, 0, null, isEnabled, suspendExecution, aCondition, aMessage);
		attributes = someAttributes;
		error = anError;
	}

	/**
	 * @param someAttributes the attributes the breakpoint was read from, or null when it was
	 *          entered
	 */
	public static Breakpoint create(String aString, String bString, boolean isEnabled, boolean suspendExecution, String aCondition, String aMessage, Map<String, String> someAttributes,
			Exception anError)
	{
		try
		{
			return new InvalidBreakpoint(aString, bString, isEnabled, suspendExecution, aCondition, aMessage, someAttributes, anError);
		}
		catch (ParseException | UnknownVariableException e)
		{
			// Without an evaluator the addresses are the given zeros, which cannot fail.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The reason the address could not be evaluated.
	 */
	public String getError()
	{
		// Only the message is exposed; the exception itself stays inside.
		return error.getMessage();
	}

	@Override
	public String toString()
	{
		// A breakpoint entered by the user has no attributes and is written like any other
		// breakpoint.
		if (attributes == null)
			return super.toString();
		StringBuilder string = new StringBuilder();
		for (Map.Entry<String, String> attribute : attributes.entrySet())
		{
			if (string.length() > 0)
				string.append(' ');
			// Pairs are written as key=value, separated by single spaces, in the map's iteration
			// order; for example, a=1 b=2.
			string.append(attribute.getKey()).append('=').append(escape(attribute.getValue()));
		}
		return string.toString();
	}
}
