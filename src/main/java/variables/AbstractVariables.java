package variables;

import java.util.Map;

public abstract class AbstractVariables implements Variables{
	private final String[] scopes;
	private final Variable[][] variables;
	/**
	 * Scope order follows the map's iteration order, which fixes the numeric scope indices used by
	 * getVariables(int).
	 */
	protected AbstractVariables(final Map<String, Variable[]> variables){
		scopes = new String[variables.size()];
		this.variables = new Variable[scopes.length][];
		int index = 0;
		for(Map.Entry<String,Variable[]> entry : variables.entrySet()){
			scopes[index] = entry.getKey();
			this.variables[index++] = entry.getValue();
		}
	}
	
	@Override
	public String[] getScopes() {
		return scopes;
	}

	@Override
	public Variable[] getVariables(final int scope) {
		return variables[scope];
	}
	
	@Override
	public Variable[] getVariables(final String scopeName){
		for(int i = 0; i < scopes.length;i++){
			if(scopes[i].equals(scopeName)) return variables[i];
		}
		// An unknown scope name yields null rather than an empty array.
		return null;
	}	
	
	@Override
	public long parseValue(final Variable variable, final String value){
		try{
			// "true" and "false" are booleans. Of other input every character that is not a hex
			// digit is removed first, so "$1F" parses as 0x1F. Input with no digits left, or one
			// that overflows a long, falls through to the boolean parse.
			if (value.equalsIgnoreCase("false"))
				return 0;
			return Long.parseLong(value.replaceAll("[^0-9A-Fa-f]", ""),16);
		}
		catch(Exception e){
			// Only a case-insensitive "true" gives 1; any other unparsable text gives 0.
			return Boolean.parseBoolean(value) ? 1 : 0;
		}
	}	
}
