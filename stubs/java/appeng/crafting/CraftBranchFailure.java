// Stand-in for AE2's CraftBranchFailure.
package appeng.crafting;

public class CraftBranchFailure extends Exception {}
