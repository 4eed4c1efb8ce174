#!/usr/bin/perl
# The operating-system helpers that the Java code runs as <tfaHome>/bin/tfaosutils.pl. Only the
# subcommands the daemon needs on a plain home are here: cp <from> <to file or directory> <1 keeps
# the mode of <from>, 0 does not> (util/FileHelper.copy), and those in their own blocks below.
use strict;
use warnings;
use File::Copy;
use File::Basename;

# Scanning (InstanceMonitor, util/Utilities.getOracleInstanceList): getOracleInstanceList prints
# the running database and ASM instances, one pmon process name a line (ora_pmon_<SID>,
# asm_pmon_<SID>), read from the process table.
if (($ARGV[0] // "") eq "getOracleInstanceList") {
    for my $cmdline (glob "/proc/[0-9]*/cmdline") {
        open(my $fh, "<", $cmdline) or next;
        my $argv0 = (split /\0/, (<$fh> // ""))[0] // "";
        close $fh;
        print "$argv0\n" if $argv0 =~ /^(ora|asm)_pmon_\S+$/;
    }
    exit 0;
}

my $cmd = shift @ARGV // "";
if ($cmd eq "cp") {
    my ($from, $to, $keep) = @ARGV;
    $to = "$to/" . basename($from) if -d $to;
    copy($from, $to) or die "cp $from $to: $!\n";
    chmod((stat $from)[2] & 07777, $to) if ($keep // "0") eq "1";
} else {
    die "tfaosutils.pl: $cmd is not supported here\n";
}
