package melvovo;

/**
 * The target of a set command: a variable, a bank or a memory location.
 */
public interface LValue {
}
