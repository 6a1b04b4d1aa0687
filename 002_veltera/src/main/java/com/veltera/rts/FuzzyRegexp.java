package com.veltera.rts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Approximate regular expression (CobolVar.isLike with a distance): tells whether a text is within a number of
 * edits (inserted, deleted or changed characters) of some text the whole expression matches. Supports literals,
 * escapes, '.', [classes], groups, '|', and the quantifiers * + ? {m,n}; each single-character element is
 * tested with java.util.regex.
 */
public class FuzzyRegexp {
	/** Parsed expression: a character test, a sequence, alternatives, or a repetition. */
	private static final class Node {
		Pattern ch;
		List<Node> seq, alt;
		Node rep;
		int min, max;
	}

	/** NFA state: a character transition (ch, out) or empty transitions (eps). */
	private static final class State {
		final int id;
		Pattern ch;
		State out;
		final List<State> eps = new ArrayList<>();

		State(int id) {
			this.id = id;
		}
	}

	private final String re;
	private final int flags;
	private int pos;
	private final List<State> states = new ArrayList<>();
	private final State start, accept;

	public FuzzyRegexp(String regex, boolean ci) {
		re = regex;
		flags = ci ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
		State[] f = build(parseAlt());
		start = f[0];
		accept = f[1];
	}

	// ------------------------------------------------------------------ parser

	private Node parseAlt() {
		Node n = new Node();
		n.alt = new ArrayList<>();
		n.alt.add(parseSeq());
		while (pos < re.length() && re.charAt(pos) == '|') {
			pos++;
			n.alt.add(parseSeq());
		}
		return n;
	}

	private Node parseSeq() {
		Node n = new Node();
		n.seq = new ArrayList<>();
		while (pos < re.length() && re.charAt(pos) != '|' && re.charAt(pos) != ')') {
			Node a = parseAtom();
			if (a != null)
				n.seq.add(parseQuantifiers(a));
		}
		return n;
	}

	private Node parseQuantifiers(Node a) {
		while (pos < re.length()) {
			char c = re.charAt(pos);
			int min, max;
			if (c == '*') {
				min = 0;
				max = -1;
			} else if (c == '+') {
				min = 1;
				max = -1;
			} else if (c == '?') {
				min = 0;
				max = 1;
			} else if (c == '{' && re.indexOf('}', pos) > 0) {
				String[] mm = re.substring(pos + 1, re.indexOf('}', pos)).split(",", -1);
				min = Integer.parseInt(mm[0].trim());
				max = mm.length == 1 ? min : mm[1].trim().isEmpty() ? -1 : Integer.parseInt(mm[1].trim());
				pos = re.indexOf('}', pos);
			} else
				return a;
			pos++;
			if (pos < re.length() && (re.charAt(pos) == '?' || re.charAt(pos) == '+'))
				pos++; // lazy/possessive: same language
			Node r = new Node();
			r.rep = a;
			r.min = min;
			r.max = max;
			a = r;
		}
		return a;
	}

	private Node parseAtom() {
		char c = re.charAt(pos++);
		String tok;
		switch (c) {
		case '(':
			if (re.startsWith("?:", pos))
				pos += 2;
			Node g = parseAlt();
			pos++; // ')'
			return g;
		case '^':
		case '$':
			return null;
		case '.':
			tok = ".";
			break;
		case '\\':
			tok = re.substring(pos - 1, ++pos);
			break;
		case '[':
			int e = pos;
			if (e < re.length() && re.charAt(e) == '^')
				e++;
			if (e < re.length() && re.charAt(e) == ']')
				e++;
			for (; e < re.length() && re.charAt(e) != ']'; e++)
				if (re.charAt(e) == '\\')
					e++;
			tok = re.substring(pos - 1, e + 1);
			pos = e + 1;
			break;
		default:
			tok = Pattern.quote(String.valueOf(c));
		}
		Node n = new Node();
		n.ch = Pattern.compile(tok, flags | Pattern.DOTALL);
		return n;
	}

	// ------------------------------------------------------------------ NFA

	private State state() {
		State s = new State(states.size());
		states.add(s);
		return s;
	}

	/** Thompson construction: {start, end}. */
	private State[] build(Node n) {
		State s = state(), e = state();
		if (n.ch != null) {
			s.ch = n.ch;
			s.out = e;
		} else if (n.seq != null) {
			State cur = s;
			for (Node x : n.seq) {
				State[] f = build(x);
				cur.eps.add(f[0]);
				cur = f[1];
			}
			cur.eps.add(e);
		} else if (n.alt != null) {
			for (Node x : n.alt) {
				State[] f = build(x);
				s.eps.add(f[0]);
				f[1].eps.add(e);
			}
		} else {
			State cur = s;
			for (int i = 0; i < n.min; i++) {
				State[] f = build(n.rep);
				cur.eps.add(f[0]);
				cur = f[1];
			}
			if (n.max < 0) {
				State[] f = build(n.rep);
				cur.eps.add(f[0]);
				f[1].eps.add(f[0]);
				f[1].eps.add(e);
			} else
				for (int i = n.min; i < n.max; i++) {
					State[] f = build(n.rep);
					cur.eps.add(f[0]);
					cur.eps.add(e);
					cur = f[1];
				}
			cur.eps.add(e);
		}
		return new State[] { s, e };
	}

	/** Spreads costs along empty transitions (free) and skipped characters (deletions, cost 1). */
	private void closure(int[] d) {
		for (boolean changed = true; changed;) {
			changed = false;
			for (State s : states) {
				if (d[s.id] == Integer.MAX_VALUE)
					continue;
				for (State t : s.eps)
					if (d[s.id] < d[t.id]) {
						d[t.id] = d[s.id];
						changed = true;
					}
				if (s.out != null && d[s.id] + 1 < d[s.out.id]) {
					d[s.out.id] = d[s.id] + 1;
					changed = true;
				}
			}
		}
	}

	/** True when input is at most approx edits away from a text the expression matches. */
	public boolean isInDistance(int approx, String input) {
		int n = states.size();
		int[] d = new int[n];
		Arrays.fill(d, Integer.MAX_VALUE);
		d[start.id] = 0;
		closure(d);
		for (int i = 0; i < input.length(); i++) {
			String c = input.substring(i, i + 1);
			int[] nd = new int[n];
			Arrays.fill(nd, Integer.MAX_VALUE);
			for (State s : states) {
				int k = d[s.id];
				if (k > approx)
					continue;
				nd[s.id] = Math.min(nd[s.id], k + 1); // inserted character
				if (s.out != null) {
					int cost = s.ch.matcher(c).matches() ? k : k + 1; // match or changed character
					nd[s.out.id] = Math.min(nd[s.out.id], cost);
				}
			}
			d = nd;
			closure(d);
		}
		return d[accept.id] <= approx;
	}
}
