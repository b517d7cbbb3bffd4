/*
 * Holds the package's custom C2D_MESSAGE permission name as a constant that code can refer to.
 */
package garsavio.dk.microbizzv2;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="garsavio.dk.microbizzv2.permission.C2D_MESSAGE";
    }
}
