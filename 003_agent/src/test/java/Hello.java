/** The small program that AgentIT runs under the agent. */
public class Hello {

	static int square(int x) {
		return x * x;
	}

	static void fail() {
		throw new IllegalStateException("thrown");
	}

	/**
	 * sum is 1 + 4 + 9 = 14, plus 1 for the caught exception, giving the "Hello 15" that AgentIT
	 * checks.
	 */
	public static void main(String[] args) {
		int sum = 0;
		for (int i = 1; i <= 3; i++) {
			sum += square(i);
		}
		try {
			fail();
		} catch (IllegalStateException e) {
			sum++;
		}
		if (args.length > 0) {
			System.out.println("args " + args[0]);
		}
		System.out.println("Hello " + sum);
	}
}
