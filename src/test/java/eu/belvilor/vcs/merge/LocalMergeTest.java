/*
 * Tests the branch-merging process against a real local repository. Each test builds a small
 * branch history through the inherited client, edits one text file, runs a merge through an
 * inherited helper, then checks out each branch in turn and compares the file's lines. The
 * assertions show the order a merge follows: changes flow from sub-releases into their release,
 * from older releases into newer ones, and finally into the target branch. In every test the
 * branches that supply changes keep their own content. A conflict stops a run with
 * MergeFailedException; the test then edits the file, calls resolve and merges again, and that
 * next run carries on to the following step.
 */
package eu.belvilor.vcs.merge;

import eu.belvilor.vcs.BuildFailedException;
import eu.belvilor.vcs.client.Branch;
import eu.belvilor.vcs.config.ConfigurationAdapter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * The client, file and mergeDirectory fields and the merge overloads with arguments are inherited.
 * Tests that branch without writing first rely on the file starting as James, Linus, Bill on
 * default, which the first test asserts.
 */
public class LocalMergeTest extends BaseMergeTestWithWorkingDir {

    /**
     * Each sub-release name extends its parent release's name plus a dot, as in release-1 and
     * release-1.0. The subrelease tests rely on that pairing to decide which branch feeds which.
     */
    private static final String RELEASE_1_0 = "release-1.0";
    private static final String RELEASE_2 = "release-2";
    private static final String RELEASE_2_0 = "release-2.0";

    /**
     * LATEST and BRANCH_1 appear only in the test that passes a custom prefix and target list,
     * checking that nothing is tied to the release- and default names.
     */
    private static final String LATEST = "latest";

    private static final String BRANCH_1 = "branch-1";

    /**
     * With no release branches the merge has nothing to carry, so the file keeps its starting
     * lines.
     */
    @Test
    public void mergeSucceedsForDefaultOnly()
            throws IOException, MergeFailedException, BuildFailedException {
        merge();

        final List<String> lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("James", "Linus", "Bill"), lines);
    }

    @Test
    public void mergeSucceedsForDefaultAndReleaseModifiedOnlyInRelease()
            throws IOException, MergeFailedException, BuildFailedException {
        client.createBranch("release-1");
        client.commit("Created branch");
        writeToFile(file, Arrays.asList("Dennis", "Linus", "Bill"));
        client.commit("James to Dennis");

        merge();

        client.updateTo(Branch.getByName("default"));
        List<String> lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Linus", "Bill"), lines);

        client.updateTo(Branch.getByName("release-1"));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Linus", "Bill"), lines);
    }

    @Test
    public void mergeSucceedsForDefaultAndReleaseModifiedOnlyInDefault()
            throws IOException, MergeFailedException, BuildFailedException {
        // The change here is made on default after branching. After the merge release-1 still
        // reads James, so default's own changes do not flow back into a release.
        client.createBranch("release-1");
        client.commit("Created branch");
        client.updateTo(Branch.getByName("default"));

        writeToFile(file, Arrays.asList("Dennis", "Linus", "Bill"));
        client.commit("James to Dennis");

        merge();

        client.updateTo(Branch.getByName("default"));
        List<String> lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Linus", "Bill"), lines);

        client.updateTo(Branch.getByName("release-1"));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("James", "Linus", "Bill"), lines);
    }

    @Test
    public void mergeSucceedsForDefaultAndReleaseWithoutConflicts()
            throws IOException, MergeFailedException, BuildFailedException {
        client.createBranch("release-1");
        client.commit("Created branch 1.0.0");
        writeToFile(file, Arrays.asList("Dennis", "Linus", "Bill"));
        client.commit("James to Dennis");
        client.updateTo(Branch.getByName("default"));

        writeToFile(file, Arrays.asList("James", "Linus", "Richard"));
        client.commit("Bill to Richard");

        merge();

        client.updateTo(Branch.getByName("default"));
        List<String> lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Linus", "Richard"), lines);

        client.updateTo(Branch.getByName("release-1"));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Linus", "Bill"), lines);
    }

    @Test
    public void mergeFailsForDefaultAndReleaseWithConflicts()
            throws IOException, MergeFailedException, BuildFailedException {
        client.createBranch("release-1");
        client.commit("Created branch");
        writeToFile(file, Arrays.asList("Dennis", "Linus", "Bill"));
        client.commit("James to Dennis");
        client.updateTo(Branch.getByName("default"));

        writeToFile(file, Arrays.asList("John", "Linus", "Bill"));
        client.commit("James to John");

        mergeExpectingFailure();
        writeToFile(file, Arrays.asList("Dennis and John", "Linus", "Bill"));
        // Only after resolve does the repeated merge complete. release-1 keeps its own Dennis
        // line, as the last assertion checks.
        client.resolve("test");
        merge();

        client.updateTo(Branch.getByName("default"));
        List<String> lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis and John", "Linus", "Bill"), lines);

        client.updateTo(Branch.getByName("release-1"));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Linus", "Bill"), lines);
    }

    /**
     * Both releases branch from default, so release-2 never saw release-1's Dennis edit. The merge
     * chain is release-1 into release-2, then release-2 into default. release-2 gains Dennis next
     * to its Steve, and default gains both next to its Richard.
     */
    @Test
    public void mergeSucceedsForDefaultAndTwoReleasesWithoutConflicts()
            throws IOException, MergeFailedException, BuildFailedException {
        client.createBranch("release-1");
        client.commit("Created branch");
        client.updateTo(Branch.getByName("default"));

        client.createBranch("release-2");
        client.commit("Created branch");
        writeToFile(file, Arrays.asList("James", "Steve", "Bill"));
        client.commit("Linus to Steve");

        client.updateTo(Branch.getByName("release-1"));
        writeToFile(file, Arrays.asList("Dennis", "Linus", "Bill"));
        client.commit("James to Dennis");
        client.updateTo(Branch.getByName("default"));

        writeToFile(file, Arrays.asList("James", "Linus", "Richard"));
        client.commit("Bill to Richard");

        merge();

        client.updateTo(Branch.getByName("release-1"));
        List<String> lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Linus", "Bill"), lines);

        client.updateTo(Branch.getByName("release-2"));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Steve", "Bill"), lines);

        client.updateTo(Branch.getByName("default"));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Steve", "Richard"), lines);
    }

    /**
     * Three different line-1 edits: Dennis on release-2, John on release-1 and Steve on default.
     * This forces one conflict at each step of the chain.
     */
    @Test
    public void mergeFailsForDefaultAndTwoReleasesWithConflicts()
            throws IOException, MergeFailedException, BuildFailedException {
        client.createBranch("release-1");
        client.commit("Created branch");
        client.updateTo(Branch.getByName("default"));

        client.createBranch("release-2");
        client.commit("Created branch");
        writeToFile(file, Arrays.asList("Dennis", "Linus", "Bill"));
        client.commit("James to Dennis");

        client.updateTo(Branch.getByName("release-1"));
        writeToFile(file, Arrays.asList("John", "Linus", "Bill"));
        client.commit("James to John");
        client.updateTo(Branch.getByName("default"));

        writeToFile(file, Arrays.asList("Steve", "Linus", "Bill"));
        client.commit("James to Steve");

        // The first stop is release-1 into release-2 (John against Dennis). The combined line
        // resolved here is what release-2 holds at the end.
        mergeExpectingFailure();
        writeToFile(file, Arrays.asList("Dennis and John", "Linus", "Bill"));
        client.resolve("test");
        // The second run goes on to release-2 into default and conflicts again, with Steve against
        // the resolved line. The third run, after that resolution, completes.
        mergeExpectingFailure();
        writeToFile(file, Arrays.asList("Dennis and John and Steve", "Linus", "Bill"));
        client.resolve("test");
        merge();

        client.updateTo(Branch.getByName("release-1"));
        List<String> lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("John", "Linus", "Bill"), lines);

        client.updateTo(Branch.getByName("release-2"));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis and John", "Linus", "Bill"), lines);

        client.updateTo(Branch.getByName("default"));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis and John and Steve", "Linus", "Bill"), lines);
    }

    @Test
    public void mergeSucceedsForLatestAndBranchWithoutConflicts()
            throws IOException, MergeFailedException, BuildFailedException {
        // latest is created from default and branch-1 from latest, so latest plays the part
        // default plays in the other tests.
        client.createBranch(LATEST);
        client.commit("Created branch latest");

        client.createBranch(BRANCH_1);
        client.commit("Created branch");
        writeToFile(file, Arrays.asList("Dennis", "Linus", "Bill"));
        client.commit("James to Dennis");

        client.updateTo(Branch.getByName(LATEST));
        writeToFile(file, Arrays.asList("James", "Linus", "Richard"));
        client.commit("Bill to Richard");

        // The list carries the prefix branch- and the branch that receives the result. The
        // assertions show branch-1's Dennis edit merged into latest alongside Richard.
        merge(Arrays.asList("branch-", "latest"), false, true);

        client.updateTo(Branch.getByName(LATEST));
        List<String> lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Linus", "Richard"), lines);

        client.updateTo(Branch.getByName(BRANCH_1));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Linus", "Bill"), lines);
    }

    /**
     * release-1.0 is created from release-1, so it is a sub-release. The merge order is
     * release-1.0 into release-1, then release-1 into default. release-1.0 itself stays at James,
     * Steve, Bill.
     */
    @Test
    public void mergeSucceedsForDefaultAndReleaseAndSubreleaseWithoutConflicts()
            throws IOException, MergeFailedException, BuildFailedException {
        client.createBranch("release-1");
        client.commit("Created branch");

        client.createBranch(RELEASE_1_0);
        client.commit("Created branch");
        writeToFile(file, Arrays.asList("James", "Steve", "Bill"));
        client.commit("Linus to Steve");

        client.updateTo(Branch.getByName("release-1"));
        writeToFile(file, Arrays.asList("Dennis", "Linus", "Bill"));
        client.commit("James to Dennis");
        client.updateTo(Branch.getByName("default"));

        writeToFile(file, Arrays.asList("James", "Linus", "Richard"));
        client.commit("Bill to Richard");

        merge();

        client.updateTo(Branch.getByName(RELEASE_1_0));
        List<String> lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("James", "Steve", "Bill"), lines);

        client.updateTo(Branch.getByName("release-1"));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Steve", "Bill"), lines);

        client.updateTo(Branch.getByName("default"));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Steve", "Richard"), lines);
    }

    @Test
    public void mergeSucceedsForDefaultAndTwoReleasesAndTwoSubreleasesWithoutConflicts()
            throws IOException, MergeFailedException, BuildFailedException {
        // Five lines give each branch its own line to change, so every merge step here is free of
        // conflicts.
        writeToFile(file, Arrays.asList("James", "Linus", "Bill", "Martin", "Andy"));
        client.commit("Initial");

        client.createBranch("release-1");
        client.commit("Created branch");

        client.createBranch(RELEASE_1_0);
        client.commit("Created branch");
        writeToFile(file, Arrays.asList("James", "Steve", "Bill", "Martin", "Andy"));
        client.commit("Linus to Steve");

        client.updateTo(Branch.getByName("release-1"));
        writeToFile(file, Arrays.asList("Dennis", "Linus", "Bill", "Martin", "Andy"));
        client.commit("James to Dennis");
        client.updateTo(Branch.getByName("default"));

        // release-2 and release-2.0 are created from default, not from the release-1 line.
        client.createBranch(RELEASE_2);
        client.commit("Created branch");

        client.createBranch(RELEASE_2_0);
        client.commit("Created branch");
        writeToFile(file, Arrays.asList("James", "Linus", "Bill", "Kent", "Andy"));
        client.commit("Martin to Kent");

        client.updateTo(Branch.getByName(RELEASE_2));
        writeToFile(file, Arrays.asList("James", "Linus", "Bill", "Martin", "Robert"));
        client.commit("Andy to Robert");

        client.updateTo(Branch.getByName("default"));
        writeToFile(file, Arrays.asList("James", "Linus", "Richard", "Martin", "Andy"));
        client.commit("Bill to Richard");

        // The expected results trace the chain release-1.0, release-1, release-2.0, release-2,
        // default. For example release-2.0 ends as Dennis, Steve, Bill, Kent, Andy: release-1's
        // two changes plus its own Kent, without release-2's Robert.
        merge();

        client.updateTo(Branch.getByName(RELEASE_1_0));
        List<String> lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("James", "Steve", "Bill", "Martin", "Andy"), lines);
        client.updateTo(Branch.getByName("release-1"));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Steve", "Bill", "Martin", "Andy"), lines);
        client.updateTo(Branch.getByName(RELEASE_2_0));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Steve", "Bill", "Kent", "Andy"), lines);
        client.updateTo(Branch.getByName(RELEASE_2));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Steve", "Bill", "Kent", "Robert"), lines);

        client.updateTo(Branch.getByName("default"));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Steve", "Richard", "Kent", "Robert"), lines);
    }

    @Test
    public void mergeSucceedsForDefaultAndReleaseWithoutConflictsMergedTwice()
            throws IOException, MergeFailedException, BuildFailedException {
        client.createBranch("release-1");
        client.commit("Created branch");
        writeToFile(file, Arrays.asList("Dennis", "Linus", "Bill"));
        client.commit("James to Dennis");
        client.updateTo(Branch.getByName("default"));

        writeToFile(file, Arrays.asList("James", "Linus", "Richard"));
        client.commit("Bill to Richard");

        // The first merge yields the usual Dennis, Linus, Richard on default.
        merge();

        client.updateTo(Branch.getByName("default"));
        List<String> lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Linus", "Richard"), lines);

        client.updateTo(Branch.getByName("release-1"));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Linus", "Bill"), lines);

        // Running again with nothing new must be a no-op. Both branches must read exactly as after
        // the first run, with no duplicated or reverted edits.
        merge();

        client.updateTo(Branch.getByName("default"));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Linus", "Richard"), lines);

        client.updateTo(Branch.getByName("release-1"));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Linus", "Bill"), lines);
    }

    @Test
    public void mergeSucceedsForDefaultAndReleaseBasedOnUnrelatedBranchWithoutConflicts()
            throws IOException, MergeFailedException, BuildFailedException {
        // release-1 is created from the unrelated branch, so it inherits the Steve edit. Since
        // unrelated lacks the release- prefix, its commit reaches default only through release-1.
        client.createBranch("unrelated");
        client.commit("Created branch");
        writeToFile(file, Arrays.asList("Steve", "Linus", "Bill"));
        client.commit("James to Steve");

        client.createBranch("release-1");
        client.commit("Created branch 1.0.0");
        writeToFile(file, Arrays.asList("Dennis", "Linus", "Bill"));
        // release-1 overwrites Steve with Dennis. Against the common base James, Linus, Bill the
        // merge carries only the final Dennis line into default.
        client.commit("Steve to Dennis");
        client.updateTo(Branch.getByName("default"));

        writeToFile(file, Arrays.asList("James", "Linus", "Richard"));
        client.commit("Bill to Richard");

        merge();

        client.updateTo(Branch.getByName("default"));
        List<String> lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Linus", "Richard"), lines);

        client.updateTo(Branch.getByName("release-1"));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Linus", "Bill"), lines);
    }

    @Test
    public void mergeSucceedsForDefaultBasedOnUnrelatedBranchAndReleaseWithoutConflicts()
            throws IOException, MergeFailedException, BuildFailedException {
        // real_default is created from default and release-1 from real_default. The passed list
        // then names real_default as the branch that receives the result.
        client.createBranch("real_default");
        client.commit("Created branch real_default");

        client.createBranch("release-1");
        client.commit("Created branch 1.0.0");
        writeToFile(file, Arrays.asList("Dennis", "Linus", "Bill"));
        client.commit("James to Dennis");

        client.updateTo(Branch.getByName("real_default"));
        writeToFile(file, Arrays.asList("James", "Linus", "Richard"));
        client.commit("Bill to Richard");

        // real_default acts as the default branch here
        merge(Arrays.asList("release-", "real_default"), false, true);

        // the actual default branch stays untouched

        client.updateTo(Branch.getByName("default"));
        // Default was never written after the start, so it keeps James, Linus, Bill.
        List<String> lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("James", "Linus", "Bill"), lines);

        // the merge result appears on real_default

        client.updateTo(Branch.getByName("real_default"));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Linus", "Richard"), lines);

        client.updateTo(Branch.getByName("release-1"));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Linus", "Bill"), lines);
    }

    @Test
    public void mergeSucceedsForDefaultAndTwoReleasesBasedOnUnrelatedBranchesAndTwoSubreleasesWithoutConflicts()
            throws IOException, MergeFailedException, BuildFailedException {
        writeToFile(file, Arrays.asList("James", "Linus", "Bill", "Martin", "Andy"));
        client.commit("Initial");

        // RELEASE_1 tree

        client.createBranch("unrelated");
        client.commit("Created branch");
        client.createBranch("release-1");
        client.commit("Created branch");

        client.createBranch(RELEASE_1_0);
        client.commit("Created branch");
        writeToFile(file, Arrays.asList("James", "Steve", "Bill", "Martin", "Andy"));
        client.commit("Linus to Steve");

        client.updateTo(Branch.getByName("release-1"));
        writeToFile(file, Arrays.asList("Dennis", "Linus", "Bill", "Martin", "Andy"));
        client.commit("James to Dennis");
        client.updateTo(Branch.getByName("default"));

        // RELEASE_2 tree

        client.createBranch("unrelated2");
        client.commit("Created branch");
        client.createBranch(RELEASE_2);
        client.commit("Created branch");

        client.createBranch(RELEASE_2_0);
        client.commit("Created branch");
        writeToFile(file, Arrays.asList("James", "Linus", "Bill", "Kent", "Andy"));
        client.commit("Martin to Kent");

        client.updateTo(Branch.getByName(RELEASE_2));
        writeToFile(file, Arrays.asList("James", "Linus", "Bill", "Martin", "Robert"));
        client.commit("Andy to Robert");

        client.updateTo(Branch.getByName("default"));
        writeToFile(file, Arrays.asList("James", "Linus", "Richard", "Martin", "Andy"));
        client.commit("Bill to Richard");

        // The expected contents match the five-line test without unrelated branches line for line.
        // The extra unprefixed branches change nothing in the result.
        merge();

        client.updateTo(Branch.getByName(RELEASE_1_0));
        List<String> lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("James", "Steve", "Bill", "Martin", "Andy"), lines);
        client.updateTo(Branch.getByName("release-1"));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Steve", "Bill", "Martin", "Andy"), lines);

        client.updateTo(Branch.getByName(RELEASE_2_0));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Steve", "Bill", "Kent", "Andy"), lines);
        client.updateTo(Branch.getByName(RELEASE_2));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Steve", "Bill", "Kent", "Robert"), lines);

        client.updateTo(Branch.getByName("default"));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Steve", "Richard", "Kent", "Robert"), lines);
    }

    /**
     * The annotation makes the test pass as soon as MergeFailedException escapes from any call in
     * the method.
     */
    @Test(expected = MergeFailedException.class)
    public void mergeFailsIfAtLeastOneBranchHasMultipleHeads()
            throws IOException, BuildFailedException, MergeFailedException {
        client.createBranch("release-1");
        client.commit("Created branch");
        writeToFile(file, Arrays.asList("Dennis", "Linus", "Bill"));
        client.commit("James to Dennis");

        // committing on an older revision creates a second head
        client.updateTo("1");
        writeToFile(file, Arrays.asList("John", "Linus", "Bill"));
        client.commit("James to John");

        // release-1 now has two heads (the Dennis and the John commit), and this merge is expected
        // to throw.
        merge();
    }

    /**
     * The history is the same as the three-way test, but the run uses the dummy helper. Both
     * branches must keep their pre-merge content: default Richard without Dennis, and release-1
     * Dennis.
     */
    @Test
    public void dummyMergeDoesNotModifyContent()
            throws IOException, BuildFailedException, MergeFailedException {
        client.createBranch("release-1");
        client.commit("Created branch 1.0.0");
        writeToFile(file, Arrays.asList("Dennis", "Linus", "Bill"));
        client.commit("James to Dennis");
        client.updateTo(Branch.getByName("default"));

        writeToFile(file, Arrays.asList("James", "Linus", "Richard"));
        client.commit("Bill to Richard");

        // Uses the prefix and target list release- and default, with the fourth argument set to
        // true.
        dummyMerge();

        client.updateTo(Branch.getByName("default"));
        List<String> lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("James", "Linus", "Richard"), lines);

        client.updateTo(Branch.getByName("release-1"));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Linus", "Bill"), lines);
    }

    @Test
    public void mergeFailsIfFileIsRemovedInDefaultAndChangedInRelease()
            throws  IOException, BuildFailedException, MergeFailedException {
        // release-1 edits the file while default deletes it, so the first merge must throw.
        client.createBranch("release-1");
        client.commit("Created branch");
        writeToFile(file, Arrays.asList("Dennis", "Linus", "Bill"));
        client.commit("James to Dennis");

        client.updateTo("default");
        client.rm("test");
        client.commit("removed");
        // The flag is set only inside the catch block, so the assertion fails if the first merge
        // completes. The exception message is printed to standard output only.
        boolean failed = false;
        try {
            merge();
        } catch (MergeFailedException e) {
            System.out.println(e.getMessage());
            failed = true;
        }
        Assert.assertTrue(failed);

        // This second merge sits outside the try block, with no resolve step before it. The test
        // fails if it throws, so a repeated run after this kind of failure must complete.
        merge();
    }

    @Test
    public void mergeFailsIfFileIsRemovedInReleaseAndChangedInDefault()
            throws  IOException, BuildFailedException, MergeFailedException {
        client.createBranch("release-1");
        client.commit("Created branch");
        // The mirror case of the previous test: release-1 deletes the file and default edits it.
        // The first merge must fail and the repeated merge must not.
        client.rm("test");
        client.commit("removed");

        client.updateTo("default");
        writeToFile(file, Arrays.asList("Dennis", "Linus", "Bill"));
        client.commit("James to Dennis");
        boolean failed = false;
        try {
            merge();
        } catch (MergeFailedException e) {
            System.out.println(e.getMessage());
            failed = true;
        }
        Assert.assertTrue(failed);

        merge();
    }

    @Test
    public void mergeFailsIfFileIsRenamedInBothDefaultAndRelease()
            throws  IOException, BuildFailedException, MergeFailedException {
        client.createBranch("release-1");
        client.commit("Created branch");
        // Each branch gives the file a different new name, test1 on release-1 and test2 on
        // default. This is the failing case, followed by a repeated merge that must pass.
        client.mv("test", "test1");
        client.commit("renamed");

        client.updateTo("default");
        client.mv("test", "test2");
        client.commit("renamed");

        boolean failed = false;
        try {
            merge();
        } catch (MergeFailedException e) {
            System.out.println(e.getMessage());
            failed = true;
        }
        Assert.assertTrue(failed);

        merge();
    }

    @Test
    public void testWithNameBasedStrategy() throws IOException, MergeFailedException, BuildFailedException {
        writeToFile(file, Arrays.asList("James", "Linus", "Bill", "Martin"));
        client.commit("Initial");

        // release branches

        // 1.1.1
        client.createBranch("release-1.1.1");
        client.commit("Created branch");
        // 1.1.2
        client.createBranch("release-1.1.2");
        client.commit("Created branch");
        // 1.2.1
        client.updateTo(Branch.getByName("release-1.1.1"));
        client.createBranch("release-1.2.1");
        client.commit("Created branch");
        // 2.1.1
        client.updateTo(Branch.getByName("default"));
        client.createBranch("release-2.1.1");
        client.commit("Created branch");

        // modifications

        client.updateTo(Branch.getByName("release-1.1.1"));
        writeToFile(file, Arrays.asList("Dennis", "Linus", "Bill", "Martin"));
        client.commit("James to Dennis");
        client.updateTo(Branch.getByName("release-1.1.2"));
        writeToFile(file, Arrays.asList("James", "Linus", "Richard", "Martin"));
        client.commit("Bill to Richard");
        client.updateTo(Branch.getByName("release-1.2.1"));
        writeToFile(file, Arrays.asList("James", "Steve", "Bill", "Martin"));
        client.commit("Linus to Steve");
        client.updateTo(Branch.getByName("release-2.1.1"));
        writeToFile(file, Arrays.asList("James", "Steve", "Bill", "Kent"));
        client.commit("Martin to Kent");

        // The adapter supplies the release- prefix, the inherited merge directory and
        // NamedBranchMergeStrategy.NAME. The remaining arguments are false, true, false.
        merge(new ConfigurationAdapter() {
            @Override
            public List<String> getBranchNamePrefixes() {
                return Arrays.asList("release-");
            }

            @Override
            public File getMergeDirectory() {
                return LocalMergeTest.this.mergeDirectory;
            }

            @Override
            public NamedBranchMergeStrategy getNamedBranchMergeStrategy() {
                return NamedBranchMergeStrategy.NAME;
            }
        }, false, true, false);

        // Results follow name order 1.1.1, 1.1.2, 1.2.1, 2.1.1 rather than branch ancestry. For
        // example release-1.2.1 gains Richard from release-1.1.2, its sibling, and release-2.1.1
        // ends with all four changes. release-1.1.1, the first in order, keeps only its own Dennis
        // edit.
        client.updateTo(Branch.getByName("release-1.1.1"));
        List<String> lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Linus", "Bill", "Martin"), lines);
        client.updateTo(Branch.getByName("release-1.1.2"));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Linus", "Richard", "Martin"), lines);
        client.updateTo(Branch.getByName("release-1.2.1"));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Steve", "Richard", "Martin"), lines);
        client.updateTo(Branch.getByName("release-2.1.1"));
        lines = readFromFile(file);
        Assert.assertEquals(Arrays.asList("Dennis", "Steve", "Richard", "Kent"), lines);
    }

    /**
     * The fixed list release- and default plus a trailing true give the variant that, as
     * dummyMergeDoesNotModifyContent checks, leaves both branches' file content unchanged.
     */
    private void dummyMerge() throws IOException, MergeFailedException, BuildFailedException {
        merge(Arrays.asList("release-", "default"), false, true, true);
    }

    /**
     * This is the argument set most tests use; the tests with custom prefixes call the inherited
     * overloads directly.
     */
    private void merge() throws IOException, MergeFailedException, BuildFailedException {
        merge(false, true);
    }

    /**
     * Unlike merge(), it does not declare MergeFailedException. The conflict tests call it to run
     * a step whose failure they expect, then resolve and call merge().
     */
    private void mergeExpectingFailure() throws IOException, BuildFailedException {
        mergeExpectingFailure(false, true);
    }
}
