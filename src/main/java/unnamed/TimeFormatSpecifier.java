/*
 * Format parameter for date and time conversions: accept hands the value, the conversion and this
 * parameter's flags to the visitor's visitDateTime. The constructor builds a %t or %T conversion
 * text from the flags and the conversion character.
 */
package unnamed;

public final class TimeFormatSpecifier extends FormatParameter
{
    public final DateTimeConversion conversion;
    
    @Override
    public final void accept(final ArgumentVisitor visitor, final Object value) {
        visitor.visitDateTime(value, this.conversion, this.getFlags());
    }
    
    public TimeFormatSpecifier(final FormatFlags flags, final int index, final DateTimeConversion conversion) {
        super(flags, index);
        this.conversion = conversion;
        final StringBuilder sb = new StringBuilder("%");
        flags.appendTo(sb);
        StringBuilder sb2;
        char c;
        // The upper-case flag picks T over t; for example, upper-case flags with conversion
        // character Y give %, then the flag text, then TY.
        if (true != flags.isUpperCase()) {
            sb2 = sb;
            c = 't';
        }
        else {
            sb2 = sb;
            c = 'T';
        }
        sb2.append(c).append(conversion.getChar());
    }
    
    public static FormatParameter create(final DateTimeConversion conversion, final FormatFlags flags, final int index) {
        return new TimeFormatSpecifier(flags, index, conversion);
    }
}
