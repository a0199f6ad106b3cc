// Stand-in for AE2's CraftingTreeProcess (never built here).
package appeng.crafting;

public class CraftingTreeProcess {}
