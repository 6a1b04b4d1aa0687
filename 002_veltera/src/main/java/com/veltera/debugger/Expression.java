/*
 * Parses a debugger expression from the tokens of a DebugTM into a tree of element vectors, then
 * evaluates it against a running program through a Debugger. The constructor does an
 * operator-precedence parse with an operand stack and an operator stack. Each operator is reduced
 * through op() into a nested Expression of left, operator, right, or operator, operand, and the
 * last node left becomes this object's own elements. Evaluation walks the elements left to right,
 * resolving variable names, environment properties and nested expressions through the evaluate
 * helpers and the compute methods. writeExternal and readExternal store the tree as tagged
 * elements and must keep the same field order.
 */
package com.veltera.debugger;

import com.veltera.interfaces.debugger.IExpression;
import com.veltera.interfaces.debugger.IExpressionOp;
import com.veltera.rts.Config;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.INumericVar;
import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * Parsed instances hold one of three shapes in elements: a single operand, a unary operator
 * followed by its operand, or left operand, operator, right operand. Operands are BigDecimal or
 * String literals, VarName, EnvVarName or nested Expression objects.
 */
public class Expression implements IExpression, DataExternalizable
{	
	private static final long serialVersionUID = 1000003L;
	/**
	 * Operator type codes kept in Op.type and written by Op.writeExternal, so changing a value
	 * changes the serialized form.
	 */
	public static final int ADD = 0;
	public static final int SUBTRACT = 1;
	public static final int DIVIDE = 2;
	public static final int MULTIPLY = 3;
	public static final int GREATER = 4;
	public static final int GREATER_OR_EQUAL = 5;
	public static final int LESS = 6;
	public static final int LESS_OR_EQUAL = 7;
	public static final int EQUAL = 8;
	public static final int NOT_EQUAL = 9;
	public static final int NOT = 10;
	public static final int AND = 11;
	public static final int OR = 12;
	/**
	 * Marks an opening parenthesis on the operator stack during parsing; its priority stays 0, so
	 * no binary operator reduces past it.
	 */
	private static final int OPEN_PAR = 13;

	/**
	 * Tags written before each element by writeExternal; readExternal switches on them to pick the
	 * element class to rebuild.
	 */
	private static final int ELEM_OP = 1;
	private static final int ELEM_STRING = 2;
	private static final int ELEM_BD_STRING = 3;
	private static final int ELEM_ENV_VN = 4;
	private static final int ELEM_VN = 5;
	private static final int ELEM_EXPR = 6;
	
	private Vector elements;
	/**
	 * Parentheses still open while the constructor runs; a closing parenthesis with none open is
	 * left for the caller.
	 */
	private transient int openPar;
	/**
	 * Token source, also read by Op's constructor to look ahead for a following "="; transient
	 * because it is only needed while parsing.
	 */
	private transient DebugTM tm;
	/**
	 * When false, only arithmetic operators and parentheses are recognized, so a token such as ">"
	 * or "&&" ends the expression.
	 */
	private boolean conditional;
	/**
	 * Makes identifiers parse as EnvVarName, resolved from Config properties, instead of as
	 * program variables.
	 */
	private boolean envProperty;
	/**
	 * Makes literal tokens be read as hexadecimal strings instead of decimal numbers; see value.
	 */
	private boolean hexadecimal;
	
	/**
	 * One operator token with its type and the binding priority the parser compares; priority is
	 * transient and is rebuilt from type when read back.
	 */
	public static class Op implements IExpressionOp, DataExternalizable
	{				
		int type;
		transient int priority;

		private static final long serialVersionUID = 1000003L;

		/**
		 * Reads ahead through expr's token source to join ">=", "<=" and "!=" from two tokens, and
		 * pushes the look-ahead back when no "=" follows. Relational and logical operators are
		 * recognized only for conditional expressions. Any other token throws
		 * DebuggerException(5), which the parser takes to mean the token is not an operator.
		 */
		Op(String tk, Expression expr) throws DebuggerException
		{
			if (tk.equals("+")) 
			{
				type = ADD;
				setPriority();
			} 
			else if (tk.equals("-"))
			{
				type = SUBTRACT;
				setPriority();
			} 
			else if (tk.equals("/"))
			{
				type = DIVIDE;
				setPriority();
			} 
			else if (tk.equals("*")) 
			{	
				type = MULTIPLY;		
				setPriority();
			} 
			else if (tk.equals("(")) 
			{	
				// No priority is set, so it stays 0 and binary operators stop reducing when they
				// reach it.
				type = OPEN_PAR;		
			} 
			else if (expr.conditional) 
			{	
				if (tk.equals(">")) 
				{
					tk = expr.tm.getAllToken();
					if (tk.equals("="))
					{
						type = GREATER_OR_EQUAL;
					} 
					else 
					{
						expr.tm.ungetAllToken();
						type = GREATER;
					}
					setPriority();					
				} 
				else if (tk.equals("<")) 
				{
					tk = expr.tm.getAllToken();
					if (tk.equals("=")) 
					{
						type = LESS_OR_EQUAL;
					} 
					else 
					{
						expr.tm.ungetAllToken();
						type = LESS;
					}
					setPriority();					
				} 
				else if (tk.equals("=")) 
				{
					type = EQUAL;
					// Set directly; this matches the value setPriority gives EQUAL and NOT_EQUAL.
					priority = 3;
				} 
				else if (tk.equals("||")) 
				{
					type = OR;
					setPriority();	
				} 
				else if (tk.equals("&&")) 
				{
					type = AND;
					setPriority();	
				} 
				else if (tk.equals("!")) 
				{
					tk = expr.tm.getAllToken();
					if (tk.equals("=")) 
					{
						type = NOT_EQUAL;
						setPriority();
					} 
					else 
					{
						expr.tm.ungetAllToken();
						type = NOT;
						setPriority();
					}
				} 
				else 
				{
					throw new DebuggerException(5);
				}
			} 
			else 
			{
				throw new DebuggerException(5);
			}
		}
		
		public Op(int type) 
		{
			this.type = type;
			setPriority();
		}
		
		public Op() 
		{
		}

		/**
		 * Higher numbers bind tighter: NOT 7, multiplication and division 6, addition and
		 * subtraction 5, ordering comparisons 4, equality 3, AND 2, OR 1, and any other type,
		 * OPEN_PAR included, 0.
		 */
		private void setPriority()
		{
			switch (type)
			{
			case ADD:
			case SUBTRACT:
				priority = 5;
				break;
			case DIVIDE:
			case MULTIPLY:
				priority = 6;
				break;
			case GREATER:
			case GREATER_OR_EQUAL:
			case LESS:
			case LESS_OR_EQUAL:
				priority = 4;
				break;
			case EQUAL:
			case NOT_EQUAL:
				priority = 3;
				break;
			case NOT:
				priority = 7;
				break;
			case AND:
				priority = 2;
				break;
			case OR:
				priority = 1;
				break;
			default:
				priority = 0;
			}
		}
		public boolean isUnaryOp()
		{
			switch (type)
			{
			case NOT:
				return true;
			default:
				return false;
			}
		}
		
		public boolean isLogicalOp()
		{
			switch (type)
			{
			case NOT:
			case AND:
			case OR:
				return true;
			default:
				return false;
			}			
		}
		
		public boolean isRelationalOp()
		{
			switch (type)
			{
			case GREATER:
			case GREATER_OR_EQUAL:
			case LESS:
			case LESS_OR_EQUAL:
			case EQUAL:
			case NOT_EQUAL:
				return true;
			default:
				return false;
			}		
		}

		public boolean isMathematicalOp()
		{
			switch (type)
			{
			case ADD:
			case SUBTRACT:
			case DIVIDE:
			case MULTIPLY:
				return true;
			default:
				return false;
			}		
		}
		
		/**
		 * OPEN_PAR belongs to no category, so it matches nothing, not even itself.
		 */
		public boolean isSameCategory(Op op)
		{
			return (isLogicalOp()&&op.isLogicalOp()) ||
					(isRelationalOp()&&op.isRelationalOp()) ||
					(isMathematicalOp()&&op.isMathematicalOp()) ;
		}
	
		public int getType() 
		{
			return type;
		}
		
		/**
		 * Gives each operator's source spelling for Expression.toString; unknown types give "?".
		 */
		public String toString()
		{
			switch (type)
			{
			case ADD:
				return "+";
			case SUBTRACT:
				return "-";
			case DIVIDE:
				return "/";
			case MULTIPLY:
				return "*";
			case GREATER:
				return ">";
			case GREATER_OR_EQUAL:
				return ">=";
			case LESS:
				return "<";
			case LESS_OR_EQUAL:
				return "<=";
			case EQUAL:
				return "=";
			case NOT_EQUAL:
				return "!=";
			case NOT:
				return "!";
			case AND:
				return "&&";
			case OR:
				return "||";
			case OPEN_PAR:
				return "(";
			default:
				return "?";
			}
		}
		
		/**
		 * Only type is written; readExternal recomputes priority from it.
		 */
		public void writeExternal(DataOutput out)
			throws IOException
		{
			out.writeInt(type);
		}
		
		public void readExternal(DataInput in)
			throws IOException
		{
			type = in.readInt();
			setPriority();
		}
	}
	
	public Expression()
	{
	}
	
	public Expression(DebugTM tm) 
		throws DebuggerException 
	{
		this(tm, false, false, false);
	}

	/**
	 * Reads tokens until one cannot continue the expression, pushes that token back and builds the
	 * tree. allowExpr is true while an operand is expected (at the start, after an operator or
	 * after an opening parenthesis) and false after an operand or a closing parenthesis. A token
	 * in the wrong position ends the expression instead of failing. Throws DebuggerException(5)
	 * unless exactly one item remains once all operators are reduced, e.g. when an operator lacks
	 * an operand.
	 */
	public Expression(DebugTM tm, boolean conditional, boolean envProperty, boolean hex) 
		throws DebuggerException 
	{
		Stack itemStack = new Stack();
		Stack opStack = new Stack();
		String tk;
		Op operation;
		Op op;
		Object obj;
		String str;
		boolean allowExpr = true;
				
		this.tm = tm;
		this.conditional = conditional;
		this.envProperty = envProperty;
		hexadecimal = hex;
		
		loop: for(tk = tm.getToken(); tk != null; tk = tm.getToken()) 
		{
			operation = null;
			try
			{
				operation = new Op(tk, this);
			} 
			catch (DebuggerException e)
			{
			}
			if(operation != null) 
			{				
				switch (operation.type) 
				{
				case ADD:
				case SUBTRACT:
				case DIVIDE:
				case MULTIPLY:
				case GREATER:
				case GREATER_OR_EQUAL:
				case LESS:
				case LESS_OR_EQUAL:
				case EQUAL:
				case NOT_EQUAL:
				case AND:
				case OR:
					// Reduces every stacked operator whose priority is at least the new one, which
					// makes equal priorities left-associative: in 1 - 2 - 3 the first minus is
					// reduced before the second is pushed, giving (1 - 2) - 3. In 1 + 2 * 3 the *
					// outranks the stacked +, so 2 * 3 is reduced first.
					while(!opStack.isEmpty()) 
					{
						op = (Op) opStack.peek();

						if(op.priority < operation.priority) 
						{							
							break;
						} 

						itemStack.push(op(opStack, itemStack));
					}
					opStack.push(operation);
					allowExpr = true;
					break;

				// Nothing is reduced before a prefix operator. Because NOT has the top priority,
				// the next binary operator reduces it with only the following operand, so ! a && b
				// becomes (! a) && b.
				case NOT:
					opStack.push(operation);
					allowExpr = true;
					break;

				// A parenthesis right after an operand cannot start a sub-expression, so it is
				// pushed back and parsing stops.
				case OPEN_PAR:
					if(allowExpr) 
					{
						openPar ++;
						opStack.push(operation);
					} 
					else 
					{
						tm.ungetToken();
						break loop;
					}					
					break;
				}
			} 
			else 
			{
				if(tk.equals(")")) 
				{
					// Reduces operators back to the matching OPEN_PAR and discards that marker;
					// with no parenthesis open, the token belongs to the enclosing text and is
					// pushed back.
					if(openPar > 0) 
					{
						openPar --;

						while(!opStack.isEmpty()) 
						{							
							op = (Op) opStack.peek();

							if(op.type == OPEN_PAR) 
							{								
								opStack.pop();
								break;
							}								

							itemStack.push(op(opStack, itemStack));
						}

						allowExpr = false;
					} 
					else 
					{
						tm.ungetToken();
						break loop;
					}
				} 
				else if(tk.equals("\"")) 
				{
					// Concatenates the tokens from getAllToken up to the next quote, or to the end
					// of input, into one String literal.
					String tk0;
					
					for(str = "", tk0 = tm.getAllToken(); tk0 != null ; tk0 = tm.getAllToken()) 
					{
						if(tk0.equals("\"")) 
						{
							break;
						} 

						str += tk0;
					}
					
					itemStack.push(str);
				} 
				else 
				{
					// An operand right after another operand ends the expression; the token is
					// pushed back and the loop is left.
					if(!allowExpr) 
					{
						tm.ungetToken();
						break;
					}
					
					obj = value(tk);
					
					if(obj != null) 
					{
						itemStack.push(obj);
					} 
					else if(DebugUtilities.isValidCobolIdentifierName(tk)) // be sure that name is a valid cobol name
					{
						tm.ungetToken();
						if(envProperty){
							itemStack.push(new EnvVarName(tm));	
						}else {
							itemStack.push(new VarName(tm));	
						}
					} 
					else 
					{
						tm.ungetToken();
						break;
					}
					
					allowExpr = false;
				}
			}
		}
		
		// Reduces whatever operators remain once input ends.
		while(!opStack.isEmpty()) 
		{
			itemStack.push(op(opStack, itemStack));
		}
		
		if(itemStack.size() == 1) 
		{			
			obj = itemStack.pop();
			// A nested Expression left as the root gives up its elements, so this object becomes
			// that node instead of wrapping it; for 1 + 2 * 3 the elements are 1, +, and the
			// nested 2 * 3.
			if(obj instanceof Expression) 
			{
				this.elements = ((Expression) obj).elements;
			} 
			else 
			{
				this.elements = new Vector();
				this.elements.addElement(obj);
			}
		} 
		else 
			throw new DebuggerException(5);
	}

	/**
	 * Wraps an element vector that is already built, with no parsing; the vector is stored as
	 * given.
	 */
	public Expression(Vector elements, boolean conditional, boolean envProperty, boolean hex) 
	{
		this.elements = elements;
		this.conditional = conditional;
		this.envProperty = envProperty;
		hexadecimal = hex;
	}

	public boolean isEnvProperty() {
		return envProperty;
	}

	public boolean isCondition() {
		return conditional;
	}
	
	public boolean isHex() {
		return hexadecimal;
	}
	/**
	 * Pops one operator and its operands into a new nested Expression. For a binary operator the
	 * right operand is popped first, so the left one comes first in the vector. Throws
	 * DebuggerException(5) when too few operands are stacked.
	 */
	private Object op(Stack opStack, Stack itemStack) 
		throws DebuggerException 
	{
		Object operator1, operator2;
		Expression exp;
		Op operation = (Op) opStack.pop();
		
		if(operation.isUnaryOp())
		{
			if(itemStack.isEmpty())
				throw new DebuggerException(5);

			operator1 = itemStack.pop();
			exp = new Expression();
			exp.elements = new Vector();
			exp.elements.addElement(operation);
			exp.elements.addElement(operator1);
			return exp;
		}
		
		if(itemStack.size() < 2)
			throw new DebuggerException(5);
		
		operator2 = itemStack.pop();
		operator1 = itemStack.pop();
		
		exp = new Expression();
		exp.elements = new Vector();
		exp.elements.addElement(operator1);
		exp.elements.addElement(operation);
		exp.elements.addElement(operator2);
		return exp;
	}
	
	public String toString() 
	{
		StringBuffer buff = new StringBuffer();
		
		for(Enumeration en = getElements(); en.hasMoreElements(); ) {
			Object o = en.nextElement();
			// a nested expression keeps its parentheses and a text its quotes, so the text parses back the same
			buff.append(o instanceof Expression ? "(" + o + ")" : o instanceof String ? "\"" + o + "\"" : o);
			if(en.hasMoreElements()) {
				buff.append(" ");
			}
		}
		
		return buff.toString();
	}

	/**
	 * Returns a Boolean when expr is one or evaluates to one, and null for anything else; evaluate
	 * turns that null into DebuggerException(35).
	 */
	public Boolean evaluateBoolean(Object expr, Debugger dbg) 
		throws DebuggerException
	{			
		if(expr instanceof Expression)
			
		{
			Object val = ((Expression) expr).evaluate(dbg, false, false);

			if(val instanceof Boolean) 
			{							
				return (Boolean) val;
			}
		} 
		else if(expr instanceof Boolean) 
		{						
			return (Boolean) expr;
		}

		return null;
	}
	
	/**
	 * Turns an element into a comparable value: nested expressions are evaluated, a VarName is
	 * looked up through the debugger and converted, and an EnvVarName is read from Config. Returns
	 * null when nothing fits, including a variable that is not found.
	 */
	public Comparable evaluateComparable(Object expr, boolean forceNumericEvaluation, boolean forceHexdecimal, Debugger dbg) 
		throws DebuggerException
	{			
		if(expr instanceof Expression)
			
		{
			Object val = ((Expression) expr).evaluate(dbg, forceNumericEvaluation, forceHexdecimal);

			if(val instanceof Comparable) 
			{							
				return (Comparable) val;
			}
		} 
		else if(expr instanceof VarName) 
		{						
			Debugger.VelteraField field = dbg.findObjectVar((VarName) expr);
			if(field != null) {				
				if(field.getVar() instanceof Comparable) {
					return (Comparable) field.getVar();
				} else if(field.getVar() instanceof ICobolVar) {
					ICobolVar cvar = ((ICobolVar) field.getVar());
					// In hex mode the variable's raw bytes become a hex string, the same form
					// value gives hex literals.
					if(forceHexdecimal) {
						return DebugUtilities.bytesToHex(cvar.getBytes(), cvar.length());
					}else {
						if(cvar instanceof INumericVar) {
							return ((INumericVar)cvar).num().bigDecimalValue();
						}else {
							return cvar.toString();
						}
					}
				}
			}			
		}  else if(expr instanceof EnvVarName) {
				// The property key is the Config prefix plus the name trimmed, lower-cased and
				// with '-' turned into '_', so " My-Var " is looked up as the prefix plus
				// "my_var"; an unset property gives null.
				return Config.getProperty(Config.getPrefix() + (((EnvVarName)expr).getName().trim().toLowerCase()).replace('-', '_'), null);
		}else if(expr instanceof Comparable) 
		{						
			return (Comparable) expr;
		}
		
		return null;
	}

	/**
	 * Numeric counterpart of evaluateComparable: nested expressions are evaluated with numeric
	 * forcing, only INumericVar variables qualify, and String literals give null.
	 */
	public BigDecimal evaluateBigDecimal(Object expr, Debugger dbg) 
		throws DebuggerException
	{			
		if(expr instanceof Expression)
			
		{
			Object val = ((Expression) expr).evaluate(dbg, true, false);

			if(val instanceof BigDecimal) 
			{							
				return (BigDecimal) val;
			}
		} 
		else if(expr instanceof VarName) 
		{						
			Debugger.VelteraField field = dbg.findObjectVar((VarName) expr);
			if(field != null && field.getVar() instanceof INumericVar) {
				return ((INumericVar)field.getVar()).num().bigDecimalValue();
			}			
		} else if(expr instanceof EnvVarName) {				
			String prop = Config.getProperty(Config.getPrefix() + (((EnvVarName)expr).getName().trim().toLowerCase()).replace('-', '_'), null);
			if(prop != null) try {
				// A comma is accepted as decimal separator, so "1,5" gives 1.5; text that does not
				// parse falls through to null.
				return new BigDecimal(prop.replace(',','.'));
			}catch(NumberFormatException ex){
			}
		} else if(expr instanceof BigDecimal) 
		{						
			return (BigDecimal) expr;
		}

		return null;
	}

	/**
	 * Folds the elements left to right: the first operand is kept as it is, each operator is
	 * remembered, and the next operand is combined with the running result according to that
	 * operator's category. The result is then converted to BigDecimal when forceNumericEvaluation
	 * is set, otherwise to a Comparable, which also resolves a lone variable to its value. Any
	 * operand that cannot be converted throws DebuggerException(35).
	 */
	public Object evaluate(Debugger dbg, boolean forceNumericEvaluation, boolean forceHexdecimal)
			throws DebuggerException {
		Object Return = null;
		Enumeration e = getElements();
		Op op = null;
		Object elem = null;

		while (e.hasMoreElements()) {
			elem = e.nextElement();

			if (elem instanceof Op) {
				op = (Op) elem;
			} else if (op != null) {
				// NOT ignores the running result and negates the operand that follows it.
				if (op.type == NOT) {
					Boolean b = evaluateBoolean(elem, dbg);
					if (b != null) {
						Return = !b.booleanValue();
					} else {
						throw new DebuggerException(35);
					}
				} else if (op.isLogicalOp()) {
					Boolean b1 = evaluateBoolean(Return, dbg);
					Boolean b2 = evaluateBoolean(elem, dbg);

					if (b1 != null && b2 != null) {
						Return = compute(op, b1, b2);
					} else {
						throw new DebuggerException(35);
					}
				} else if (op.isRelationalOp()) {
					Comparable c1 = evaluateComparable(Return, forceNumericEvaluation, forceHexdecimal, dbg);
					Comparable c2 = evaluateComparable(elem, forceNumericEvaluation, forceHexdecimal, dbg);

					// Both sides must have the same class, so comparing a BigDecimal with a String
					// throws instead of comparing.
					if (c1 != null && c2 != null && c1.getClass() == c2.getClass()) {
						Return = computeRelation(op, c1, c2);
					} else {
						throw new DebuggerException(35);
					}
				} else {
					BigDecimal bd1 = evaluateBigDecimal(Return, dbg);
					BigDecimal bd2 = evaluateBigDecimal(elem, dbg);

					if (bd1 != null && bd2 != null) {
						Return = compute(op, bd1, bd2);
					} else {
						throw new DebuggerException(35);
					}
				}
			} else {
				Return = elem;
			}
		}
		if (forceNumericEvaluation) {
			BigDecimal bd = evaluateBigDecimal(Return, dbg);
			if (bd == null) {
				throw new DebuggerException(35);
			}
			Return = bd;
		} else {
			Comparable c = evaluateComparable(Return, forceNumericEvaluation, forceHexdecimal, dbg);
			if (c == null) {
				throw new DebuggerException(35);
			}
			Return = c;
		}

		return Return;
	}

	/**
	 * Returns the literal for a token, or null when it is not one. In hex mode any token that
	 * hexToBytes accepts is kept as an upper-cased String, e.g. "0a1f" becomes "0A1F"; otherwise a
	 * comma counts as the decimal point, so "3,25" becomes 3.25.
	 */
	private Object value(String tk) 
	{
		if(hexadecimal) {
			if (DebugUtilities.hexToBytes(tk) != null) {
				return tk.toUpperCase();
			} else {
				return null;
			}
		}else {
			try
			{
				return new BigDecimal(tk.replace(',','.'));
			}
			catch(NumberFormatException nfe)
			{
				return null;
			}
		}
	}

	/**
	 * A null left operand counts as 0. Division keeps the left operand's scale and truncates, so 7
	 * / 2 gives 3 and 7.0 / 2 gives 3.5; a zero divisor throws ArithmeticException.
	 */
	private BigDecimal compute(Op operation, BigDecimal operator1, BigDecimal operator2)
	{
		if(operator1 == null) 
		{
			operator1 = new BigDecimal("0");
		}
				
		BigDecimal Return;
		
		switch(operation.type) 
		{
		case ADD:			
			Return = operator1.add(operator2);
			break;

		case SUBTRACT:
			Return = operator1.subtract(operator2);
			break;

		case DIVIDE:
			Return = operator1.divide(operator2, BigDecimal.ROUND_DOWN);
			break;

		case MULTIPLY:
			Return = operator1.multiply(operator2);
			break;

		default:
			Return = null;
		}
		
		return Return;
	}

	/**
	 * A null left operand counts as false; there is no short-circuit, as both operands were
	 * evaluated before the call.
	 */
	private Boolean compute(Op operation, Boolean operator1, Boolean operator2)
	{
		if(operator1 == null) 
		{
			operator1 = Boolean.FALSE;
		}
				
		Boolean Return;
		
		switch(operation.type) 
		{
		case NOT:			
			Return = new Boolean(!operator1.booleanValue());
			break;

		case AND:
			Return = new Boolean(operator1.booleanValue() && operator2.booleanValue());
			break;

		case OR:
			Return = new Boolean(operator1.booleanValue() || operator2.booleanValue());
			break;

		default:
			Return = null;
		}
		
		return Return;
	}
	
	/**
	 * Orders by compareTo, so BigDecimal values compare by numeric value whatever their scale (1.0
	 * = 1 is true) and Strings compare lexicographically; a null left operand counts as 0.
	 */
	private Boolean computeRelation(Op operation, Comparable operator1, Comparable operator2)
	{
		if(operator1 == null) 
		{
			operator1 = new BigDecimal("0");
		}
				
		Boolean Return;
		
		switch(operation.type) 
		{
		case GREATER:			
			Return = new Boolean((operator1.compareTo(operator2) > 0));
			break;
		case GREATER_OR_EQUAL:			
			Return = new Boolean((operator1.compareTo(operator2) >= 0));
			break;
		case LESS:			
			Return = new Boolean((operator1.compareTo(operator2) < 0));
			break;
		case LESS_OR_EQUAL:			
			Return = new Boolean((operator1.compareTo(operator2) <= 0));
			break;
		case EQUAL:			
			Return = new Boolean((operator1.compareTo(operator2) == 0));
			break;
		case NOT_EQUAL:			
			Return = new Boolean((operator1.compareTo(operator2) != 0));
			break;

		default:
			Return = null;
		}
		
		return Return;
	}
	
	
	/**
	 * @return a list of all expression's components.
	 */
	public Enumeration getElements()
	{
		// A null element vector, as left by reading a zero count, yields an empty enumeration.
		return (elements != null ? elements.elements() : DebugUtilities.EMPTY_ENUMERATION);
	}

	public int getElementCount() {
		return (elements != null ? elements.size() : 0);
	}
	
	public boolean containsVariables() {
		return true;
	}
	
	/**
	 * Writes the three flags, the element count, then each element after its ELEM_ tag;
	 * readExternal reads in exactly this order. A null element vector is written as count 0.
	 */
	public void writeExternal(DataOutput out)
		throws IOException
	{
		out.writeBoolean(conditional);
		out.writeBoolean(envProperty);
		out.writeBoolean(hexadecimal);
		if(elements != null) 
		{			
			int n = elements.size();
			out.writeInt(n);
			
			Object o;
			
			for(int i = 0; i < n; i++) 
			{
				o = elements.elementAt(i);
				if(o instanceof Op) 
				{
					out.writeInt(ELEM_OP);
					((Op) o).writeExternal(out);
				} 
				else if(o instanceof BigDecimal) 
				{
					// Stored as its toString text and rebuilt by readExternal with the
					// BigDecimal(String) constructor.
					out.writeInt(ELEM_BD_STRING);
					RtsUtil.writeUTFOptmz(o.toString(), out);
				} 
				else if(o instanceof String) 
				{
					out.writeInt(ELEM_STRING);
					RtsUtil.writeUTFOptmz((String) o, out);
				} 
				else if(o instanceof EnvVarName) 
				{
					out.writeInt(ELEM_ENV_VN);
					((EnvVarName) o).writeExternal(out);
				} 
				else if(o instanceof VarName) 
				{
					out.writeInt(ELEM_VN);
					((VarName) o).writeExternal(out);
				} 
				else if(o instanceof Expression) 
				{
					out.writeInt(ELEM_EXPR);
					((Expression) o).writeExternal(out);
				} 
				else 
				{
					throw new IOException(
							"Expression.writeExternal: Unknown element type");
				}
			}
		} 
		else 
		{
			out.writeInt(0);
		}
	}

	/**
	 * Rebuilds the flags and elements that writeExternal wrote, recursing for nested expressions.
	 * A count of 0 leaves elements null, so an empty vector comes back as null.
	 */
	public void readExternal(DataInput in)
		throws IOException
	{
		conditional = in.readBoolean();
		envProperty = in.readBoolean();
		hexadecimal = in.readBoolean();
		
		int n = in.readInt();
				
		if(n > 0) 
		{
			elements = new Vector();
			
			for(int i = 0; i < n; i++) 
			{
				int type = in.readInt();

				switch(type) 
				{
				case ELEM_OP:
					Op op = new Op();
					op.readExternal(in);
					elements.addElement(op);
					break;

				case ELEM_BD_STRING:
					elements.addElement(new BigDecimal(RtsUtil.readUTFOptmz(in)));
					break;

				case ELEM_STRING:
					elements.addElement(
							RtsUtil.readUTFOptmz(in));
					break;

				case ELEM_ENV_VN:
					EnvVarName evn = new EnvVarName();
					evn.readExternal(in);
					elements.addElement(evn);
					break;
		
				case ELEM_VN:
					VarName vn = new VarName();
					vn.readExternal(in);
					elements.addElement(vn);
					break;

				case ELEM_EXPR:
					Expression expr = new Expression();
					expr.readExternal(in);
					elements.addElement(expr);
					break;

				// An unknown tag stops reading with IOException, as the rest of the stream can no
				// longer be aligned.
				default:
					throw new IOException(
							"Expression.readExternal: Unknown element type");
				}
			}
		} 
		else 
		{
			elements = null;
		}
	}
}
