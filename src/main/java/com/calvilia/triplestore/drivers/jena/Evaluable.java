/*
 * A Jena rule builtin named evaluable_ that computes a number from literal arguments and binds it
 * to its first argument. The argument count picks the form: two arguments copy a number as a
 * double, three apply the unary function named by the third, and four apply the binary operator
 * named by the fourth to the second and third. A non-literal argument, a value of the wrong type,
 * or any other argument count makes the call return false without binding. Unknown function or
 * operator names do not fail; they produce 0.0.
 */
package com.calvilia.triplestore.drivers.jena;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.reasoner.rulesys.BindingEnvironment;
import com.hp.hpl.jena.reasoner.rulesys.RuleContext;
import com.hp.hpl.jena.reasoner.rulesys.Util;
import com.hp.hpl.jena.reasoner.rulesys.builtins.BaseBuiltin;

public class Evaluable extends BaseBuiltin {

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.reasoner.rulesys.Builtin#getName()
	 */
	@Override
	public String getName() {
		return "evaluable_";
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.reasoner.rulesys.Builtin#bodyCall(com.hp.hpl.jena.graph.Node[], int, com.hp.hpl.jena.reasoner.rulesys.RuleContext)
	 */
	@Override
	public boolean bodyCall( Node[] args, int length, RuleContext context ) {
	    // Argument lengths are not checked here, because getArgLength returns 0; bodyCall checks
	    // them itself below.
	    checkArgs( length, context );
	    BindingEnvironment env = context.getEnv();
	    // Two-argument form: an integer literal 3 binds args[0] to the double 3.0.
	    if (length == 2) {
	    	Node n1 = getArg(1, args, context);
	    	if (!n1.isLiteral())
	    		return false;
	    	Object v1 = n1.getLiteralValue();
	    	if (!(v1 instanceof Number))
        		return false;
	        Number nv1 = (Number) v1;
	        Node result = Util.makeDoubleNode(nv1.doubleValue());
	        // The builtin succeeds or fails according to the result of this bind.
	        return env.bind(args[0], result);
	    }
	    
	    // Three-argument form, with the function name third: (?r, 2.25, "sqrt") binds ?r to 1.5.
	    if (length == 3) {
	    	Node n1 = getArg(1, args, context);
	    	Node n2 = getArg(2, args, context);
	    	if (!n1.isLiteral() || !n2.isLiteral())
	    		return false;
	    	Object v2 = n2.getLiteralValue();
	    	if (!(v2 instanceof String))
	    		return false;
	    	String op = (String)v2;
	    	Object v1 = n1.getLiteralValue();
	    	if (!(v1 instanceof Number))
        		return false;
	        Number nv1 = (Number) v1;
	        Node result = Util.makeDoubleNode(calculate(nv1.doubleValue(), op));
	        return env.bind(args[0], result);
	    }

        if (length == 4) {
	    	Node n1 = getArg(1, args, context);
	    	Node n2 = getArg(2, args, context);
	    	Node n3 = getArg(3, args, context);
            if (!n1.isLiteral() || !n2.isLiteral() || !n3.isLiteral())
	    		return false;
	    	Object v1 = n1.getLiteralValue();
	    	Object v2 = n2.getLiteralValue();
	    	Object v3 = n3.getLiteralValue();
            // In the four-argument form the operator is the last argument, after both operands.
            if (!(v3 instanceof String)) {
                return false;
            }
            String op = (String) v3;
            Node result = null;
            if (!(v1 instanceof Number) || !(v2 instanceof Number)) {
                return false;
            }
            Number nv1 = (Number) v1;
            Number nv2 = (Number) v2;
            // Integer arithmetic is only used for subtraction of two integral values
            if (!op.equals("-") ||
                (v1 instanceof Float) ||
                (v1 instanceof Double) ||
                (v2 instanceof Float) ||
                (v2 instanceof Double)) {
                // A Float or Double operand, or any operator other than "-", takes the double
                // path: 7 and 2 with "/" bind 3.5.
                result = Util.makeDoubleNode(calculate(nv1.doubleValue(), nv2.doubleValue(), op));
            } else {
                // Two integral operands with "-" keep integer precision: 7 - 2 binds the long 5
                // rather than the double 5.0.
                result = Util.makeLongNode(nv1.longValue() - nv2.longValue());
            }
	        return env.bind(args[0], result);
	    }

	    // Argument counts other than 2, 3 or 4 never bind and always fail.
	    return false;
	}
	
    @Override
    public int getArgLength() {
        // Zero declares no fixed argument count, so one builtin can serve the 2, 3 and 4 argument
        // forms.
        return 0;
    }

    /**
     * Binary operators. pow with 2 and 10 gives 1024.0. Any name outside the seven checked here
     * gives 0.0.
     */
    private double calculate(double d1, double d2, String op) {
        if (op.equals( "-" ))
            return d1 - d2;
        if (op.equals( "+" ))
            return d1 + d2;
        if (op.equals( "*" ))
            return d1 * d2;
        if (op.equals( "/" ))
            return d2 != 0 ? d1 / d2 : Double.NaN;
        if (op.equals( "max" ))
            return Math.max( d1, d2 );
        if (op.equals( "min" ))
            return Math.min( d1, d2 );
        if (op.equals( "pow" ))
            return Math.pow( d1, d2 );
        return 0.0;
    }
    
    /**
     * Unary functions. round goes through a long and back, so 2.5 gives 3.0, while rint rounds
     * halves to even, so 2.5 gives 2.0.
     */
    private double calculate(double d, String op) {
        if (op.equals( "sqrt" ))
            return Math.sqrt( d );
        if (op.equals( "sin" ))
            return Math.sin( d );
        if (op.equals( "asin" ))
            return Math.asin( d );
        if (op.equals( "acos" ))
            return Math.acos( d );
        if (op.equals( "cos" ))
            return Math.cos( d );
        if (op.equals( "tan" ))
            return Math.tan( d );
        if (op.equals( "round" ))
            return (double)Math.round( d );
        if (op.equals( "floor" ))
        	return Math.floor( d );
        if (op.equals( "ceil" ))
        	return Math.ceil( d );
        if (op.equals( "rint" ))
        	return Math.rint( d );
        if (op.equals( "exp" ))
        	return Math.exp( d );
        // A misspelt function name binds 0.0, so the rule still fires.
        return 0.0;
    }

}
