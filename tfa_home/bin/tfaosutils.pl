#!/usr/bin/perl
# The operating-system helpers that the Java code runs as <tfaHome>/bin/tfaosutils.pl. Only the
# subcommand the daemon needs on a plain home is here: cp <from> <to file or directory> <1 keeps
# the mode of <from>, 0 does not> (util/FileHelper.copy).
use strict;
use warnings;
use File::Copy;
use File::Basename;

my $cmd = shift @ARGV // "";
if ($cmd eq "cp") {
    my ($from, $to, $keep) = @ARGV;
    $to = "$to/" . basename($from) if -d $to;
    copy($from, $to) or die "cp $from $to: $!\n";
    chmod((stat $from)[2] & 07777, $to) if ($keep // "0") eq "1";
} else {
    die "tfaosutils.pl: $cmd is not supported here\n";
}
