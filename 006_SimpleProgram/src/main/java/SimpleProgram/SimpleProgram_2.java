package SimpleProgram;

public class SimpleProgram_2 {

    public SimpleProgram_2() {
    	throw new Error(
    		"Unresolved compilation problem: \n" +
            "\tThe declared package \"\" does not match the expected package \"SimpleProgram\"\n");
    }

    public static void main(String[] args) {
        throw new Error("Unresolved compilation problem: \n");
    }

    private static double compute(double x, double y) {
        throw new Error("Unresolved compilation problem: \n");
    }
}
