package ca.dalverix.jjjrmi.jsbuilder;

/**
 * A class of the input that the JS generator cannot translate.
 */
public class JSBuilderException extends Exception
{
    public JSBuilderException(String message)
    {
        super(message);
    }
}
